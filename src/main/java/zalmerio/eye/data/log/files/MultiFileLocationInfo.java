/*
 * One folder a multi-file log reads its files from.
 */
package zalmerio.eye.data.log.files;

import java.io.File;

public class MultiFileLocationInfo {
	protected File dir;

	public MultiFileLocationInfo(File dir) {
		this.dir = dir;
	}

	public File getDir() {
		return dir;
	}
}
