/*
 * A block with its details: the size in bytes and the number of records of its data, a second
 * count, and when it was read (collected).
 */
package zalmerio.eye.data.store.file;

public class DetailedFileBlockInfo extends FileBlockInfo {
	private static final long serialVersionUID = 1L;

	protected int dataSize;
	protected int dataCount;
	protected int dataCount2;
	protected long readTime;

	public DetailedFileBlockInfo(long blockId, int position, long startTime, long endTime, byte state) {
		super(blockId, position, startTime, endTime, state);
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	public int getDataCount2() {
		return dataCount2;
	}

	public void setDataCount2(int dataCount2) {
		this.dataCount2 = dataCount2;
	}

	public long getReadTime() {
		return readTime;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

	/**
	 * The block without its details.
	 */
	public FileBlockInfo createSimpleFileBlockInfo() {
		return new FileBlockInfo(blockId, position, startTime, endTime, state);
	}
}
