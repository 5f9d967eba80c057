/*
 * Consecutive blocks as one entry: from the first block (its id, position and start time) to the
 * last (its end time).
 */
package zalmerio.eye.data.store.file;

public class FileBlockInfoRange extends FileBlockInfo {
	private static final long serialVersionUID = 1L;

	protected FileBlockInfo toFileBlockInfo;

	public FileBlockInfoRange(FileBlockInfo from, FileBlockInfo to) {
		super(from.getBlockId(), from.getPosition(), from.getStartTime(), to.getEndTime(), from.getState());
		this.toFileBlockInfo = to;
	}

	public FileBlockInfo getToFileBlockInfo() {
		return toFileBlockInfo;
	}

	public void setToFileBlockInfo(FileBlockInfo toFileBlockInfo) {
		this.toFileBlockInfo = toFileBlockInfo;
	}

	public long getEndTime() {
		return toFileBlockInfo.getEndTime();
	}

	public String toString() {
		return "blocks " + blockId + ".." + toFileBlockInfo.getBlockId() + " [" + startTime + ".." + getEndTime() + "]";
	}
}
