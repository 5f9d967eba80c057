/*
 * A read of the repository in a folder: every segment, or only the given ones. By default only
 * the segments' headers are read; maxSegments / maxSegmentsTransactionsData fill the content of
 * the newest segments (-1 for both: all of it), narrowed by age and by transaction/object counts.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

public class SimpleTransactionsRepositoryReadRequest {

	protected String baseDirectory;
	protected int segmentsLimit;
	protected SimpleTransactionsMultiSegment multiSegments;
	protected List<SimpleTransactionsSegment> specifiedSegments = new ArrayList<SimpleTransactionsSegment>();
	protected int maxSegments;
	protected int maxSegmentsTransactionsData;
	protected long minSegmentsStartTime = -1;
	protected long minSegmentsUpdateTime = -1;
	protected int maxTransactionsCount = -1;
	protected int maxObjectsCount = -1;
	protected boolean readTransactionsBasicOnly;
	protected SimpleTransactionsRepositoryReadPolicy readTransactionPolicy;

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public int getSegmentsLimit() {
		return segmentsLimit;
	}

	public SimpleTransactionsMultiSegment getMultiSegments() {
		return multiSegments;
	}

	/**
	 * Segments (as read before) whose content to read; empty to read the whole repository.
	 */
	public List<SimpleTransactionsSegment> getSpecifiedSegments() {
		return specifiedSegments;
	}

	public int getMaxSegments() {
		return maxSegments;
	}

	public void setMaxSegments(int maxSegments) {
		this.maxSegments = maxSegments;
	}

	public int getMaxSegmentsTransactionsData() {
		return maxSegmentsTransactionsData;
	}

	public void setMaxSegmentsTransactionsData(int maxSegmentsTransactionsData) {
		this.maxSegmentsTransactionsData = maxSegmentsTransactionsData;
	}

	public long getMinSegmentsStartTime() {
		return minSegmentsStartTime;
	}

	public long getMinSegmentsUpdateTime() {
		return minSegmentsUpdateTime;
	}

	public int getMaxTransactionsCount() {
		return maxTransactionsCount;
	}

	public int getMaxObjectsCount() {
		return maxObjectsCount;
	}

	public boolean isReadTransactionsBasicOnly() {
		return readTransactionsBasicOnly;
	}

	public SimpleTransactionsRepositoryReadPolicy getReadTransactionPolicy() {
		return readTransactionPolicy;
	}

	public void setReadTransactionPolicy(SimpleTransactionsRepositoryReadPolicy readTransactionPolicy) {
		this.readTransactionPolicy = readTransactionPolicy;
	}
}
