/*
 * A segment of a transactions repository: a run of transactions stored as one record of a ".db"
 * file. The segment object itself is the record's header block (its times, counts, state, and the
 * file, positions and block lengths of its record); the transactions and their data travel in its
 * wrapper, written as separate blocks after it. Deleting a segment only changes its state, which
 * the handler patches in the record header.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

public class SimpleTransactionsSegment implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final int STATE_ACTIVE = 0;
	public static final int STATE_DELETED = 1;

	protected long createdTime = System.currentTimeMillis();
	protected long fromTime;
	protected long lastModified;
	protected int transactionsCount;
	protected int objectsCount;
	protected int state = STATE_ACTIVE;
	protected boolean changed = true;
	protected boolean timesUpdated;

	protected String filePath;
	/** Where the record starts in its file; -1 until it is written. */
	protected long startSegmentPosition = -1;
	protected long startDataPosition = -1;
	/** Record length without its 12-byte header. */
	protected int fullSegmentLength;
	protected int transactionsBytesLength;
	protected int dataBytesLength;

	protected transient SimpleSegementTransactionsWrapper transactionsWrapper;
	protected transient SimpleTransactionsSegment origSegment;

	public long getCreatedTime() {
		return createdTime;
	}

	public long getFromTime() {
		return fromTime;
	}

	public void setFromTime(long fromTime) {
		this.fromTime = fromTime;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public int getTransactionsCount() {
		return transactionsCount;
	}

	public void setTransactionsCount(int transactionsCount) {
		this.transactionsCount = transactionsCount;
	}

	public int getObjectsCount() {
		return objectsCount;
	}

	public void setObjectsCount(int objectsCount) {
		this.objectsCount = objectsCount;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isDeleted() {
		return state == STATE_DELETED;
	}

	/**
	 * Marks the segment deleted, a change the next write stores.
	 */
	public void setDeleted() {
		state = STATE_DELETED;
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void setTimesUpdated(boolean timesUpdated) {
		this.timesUpdated = timesUpdated;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getStartSegmentPosition() {
		return startSegmentPosition;
	}

	public void setStartSegmentPosition(long startSegmentPosition) {
		this.startSegmentPosition = startSegmentPosition;
	}

	public long getStartDataPosition() {
		return startDataPosition;
	}

	public void setStartDataPosition(long startDataPosition) {
		this.startDataPosition = startDataPosition;
	}

	public int getFullSegmentLength() {
		return fullSegmentLength;
	}

	public void setFullSegmentLength(int fullSegmentLength) {
		this.fullSegmentLength = fullSegmentLength;
	}

	public int getTransactionsBytesLength() {
		return transactionsBytesLength;
	}

	public void setTransactionsBytesLength(int transactionsBytesLength) {
		this.transactionsBytesLength = transactionsBytesLength;
	}

	public int getDataBytesLength() {
		return dataBytesLength;
	}

	public void setDataBytesLength(int dataBytesLength) {
		this.dataBytesLength = dataBytesLength;
	}

	public SimpleSegementTransactionsWrapper getTransactionsWrapper() {
		return transactionsWrapper;
	}

	public void setTransactionsWrapper(SimpleSegementTransactionsWrapper transactionsWrapper) {
		this.transactionsWrapper = transactionsWrapper;
	}

	/**
	 * Sets the wrapper read for this segment, which may be a copy of the caller's segment orig.
	 */
	public void setTransactionsWrapper(SimpleSegementTransactionsWrapper transactionsWrapper, SimpleTransactionsSegment origSegment) {
		this.transactionsWrapper = transactionsWrapper;
		this.origSegment = origSegment;
	}

	public SimpleTransactionsSegment getOrigSegment() {
		return origSegment;
	}

	public void setOrigSegment(SimpleTransactionsSegment origSegment) {
		this.origSegment = origSegment;
	}

	public SimpleSegementTransactionsWrapper createSegmentTransactionsWrapper() {
		return new SimpleSegementTransactionsWrapper();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return "segment[created=" + createdTime + ", state=" + state + ", file=" + filePath + ", position=" + startSegmentPosition + ", length=" + fullSegmentLength
				+ ", transactions=" + transactionsCount + "]";
	}
}
