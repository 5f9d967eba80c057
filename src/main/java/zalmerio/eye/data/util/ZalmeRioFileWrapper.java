/*
 * A local file as the node reads it. Set offline, it answers from what it was told rather than
 * from the disk (a root drive that is not mounted or slow to reach): it exists, is a directory or
 * a file as given, and has no size and no time.
 */
package zalmerio.eye.data.util;

import java.io.File;

public class ZalmeRioFileWrapper extends File {
	private static final long serialVersionUID = 1L;

	protected boolean offline = false;
	protected boolean offlineDirectory = false;

	public ZalmeRioFileWrapper(String path) {
		super(path);
	}

	public void setOffline(boolean offline, boolean isDirectory) {
		this.offline = offline;
		this.offlineDirectory = isDirectory;
	}

	@Override
	public boolean exists() {
		return offline || super.exists();
	}

	@Override
	public boolean isDirectory() {
		return offline ? offlineDirectory : super.isDirectory();
	}

	@Override
	public boolean isFile() {
		return offline ? !offlineDirectory : super.isFile();
	}

	@Override
	public long length() {
		return offline ? 0 : super.length();
	}

	@Override
	public long lastModified() {
		return offline ? 0 : super.lastModified();
	}

	/** Length and time are read from the file at each call: nothing kept to reset. */
	public void resetAttributes() {
	}
}
