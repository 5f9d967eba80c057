/*
 * The file system the node reads its local files through.
 */
package zalmerio.eye.util.io;

import java.io.File;

import zalmerio.eye.data.util.ZalmeRioFileWrapper;

public class ZalmeRioFileSystemFactory {
	private static final ZalmeRioFileSystemFactory fileSystem = new ZalmeRioFileSystemFactory();

	public static ZalmeRioFileSystemFactory getZalmeRioFileSystem() {
		return fileSystem;
	}

	public ZalmeRioFileWrapper createZalmeRioFile(File file) {
		return new ZalmeRioFileWrapper(file.getPath());
	}
}
