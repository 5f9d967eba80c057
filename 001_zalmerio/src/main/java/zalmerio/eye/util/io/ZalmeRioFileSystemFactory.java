/*
 * The file system the node reads its files through: local files, wrapped so a listing's
 * attributes can be read again (ZalmeRioFileWrapper).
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
