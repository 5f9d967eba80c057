/*
 * One block of a store file: its id, its byte position in the file, the times of its first and
 * last records and its state.
 */
package zalmerio.eye.data.store.file;

import java.io.Serializable;

public class FileBlockInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected long blockId;
	protected int position;
	protected long startTime;
	protected long endTime;
	protected byte state;

	public FileBlockInfo(long blockId, int position, long startTime, long endTime, byte state) {
		this.blockId = blockId;
		this.position = position;
		this.startTime = startTime;
		this.endTime = endTime;
		this.state = state;
	}

	public long getBlockId() {
		return blockId;
	}

	public int getPosition() {
		return position;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public byte getState() {
		return state;
	}

	public String toString() {
		return "block " + blockId + "@" + position + " [" + startTime + ".." + endTime + "]";
	}
}
