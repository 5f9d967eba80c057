/*
 * A write to the repository in a folder: either all of its segments (a multi segment, rewritten
 * from the first change) or new segments to append; and the first transaction still needed, before
 * which the events lists are cleared.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

public class SimpleTransactionsRepositoryWriteRequest {

	protected String baseDirectory;
	protected String clearBeforeFirstTransaction;
	protected SimpleTransactionsMultiSegment multiSegments;
	protected List<SimpleTransactionsSegment> segmentsList = new ArrayList<SimpleTransactionsSegment>();
	protected SimpleTransactionsRepositoryWritePolicy writePolicy;

	public SimpleTransactionsRepositoryWriteRequest(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public String getClearBeforeFirstTransaction() {
		return clearBeforeFirstTransaction;
	}

	public void setClearBeforeFirstTransaction(String clearBeforeFirstTransaction) {
		this.clearBeforeFirstTransaction = clearBeforeFirstTransaction;
	}

	public SimpleTransactionsMultiSegment getMultiSegments() {
		return multiSegments;
	}

	public void setMultiSegments(SimpleTransactionsMultiSegment multiSegments) {
		this.multiSegments = multiSegments;
	}

	/**
	 * The segments to append (when no multi segment is set).
	 */
	public List<SimpleTransactionsSegment> getSegmentsList() {
		return segmentsList;
	}

	public SimpleTransactionsRepositoryWritePolicy getWritePolicy() {
		return writePolicy;
	}

	public void setWritePolicy(SimpleTransactionsRepositoryWritePolicy writePolicy) {
		this.writePolicy = writePolicy;
	}
}
