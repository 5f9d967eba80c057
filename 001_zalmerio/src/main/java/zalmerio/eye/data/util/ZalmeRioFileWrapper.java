/*
 * A file whose length and last-modified time are read once and kept, until resetAttributes()
 * (a file still being written is then read again).
 */
package zalmerio.eye.data.util;

import java.io.File;

public class ZalmeRioFileWrapper extends File {
	private static final long serialVersionUID = 1L;

	protected long length = -1;
	protected long lastModified = -1;

	public ZalmeRioFileWrapper(String path) {
		super(path);
	}

	@Override
	public long length() {
		if (length == -1)
			length = super.length();
		return length;
	}

	@Override
	public long lastModified() {
		if (lastModified == -1)
			lastModified = super.lastModified();
		return lastModified;
	}

	public void resetAttributes() {
		length = -1;
		lastModified = -1;
	}
}
