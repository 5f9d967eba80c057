/*
 * One entry of a directory listing sent between nodes: its directory, name, whether it is a
 * directory, last update time and size.
 */
package zalmerio.eye.media;

import java.io.Serializable;

public class XFileInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String directory;
	protected String name;
	protected boolean isDirectory;
	protected long lastUpdate;
	protected long size;

	public XFileInfo() {
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
