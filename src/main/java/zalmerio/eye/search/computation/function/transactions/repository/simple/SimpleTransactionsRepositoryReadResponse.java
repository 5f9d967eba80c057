/*
 * The segments a read found, oldest first, with the multi segment and segments limit of the
 * request.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

/**
 * A read fills this with addSegment, one segment at a time in the order found. The limit and multi
 * segment are copied from the request and have no getters here.
 */
public class SimpleTransactionsRepositoryReadResponse {

	protected int maxSegmentsLimit;
	protected SimpleTransactionsMultiSegment multiSegment;
	protected List<SimpleTransactionsSegment> segmentsList = new ArrayList<SimpleTransactionsSegment>();

	public void setMaxSegmentsLimit(int maxSegmentsLimit) {
		this.maxSegmentsLimit = maxSegmentsLimit;
	}

	public void setMultiSegment(SimpleTransactionsMultiSegment multiSegment) {
		this.multiSegment = multiSegment;
	}

	public List<SimpleTransactionsSegment> getSegmentsList() {
		return segmentsList;
	}

	/**
	 * Replaces the whole list, so segments already added through addSegment are lost unless the
	 * new list holds them.
	 */
	public void setSegmentsList(List<SimpleTransactionsSegment> segmentsList) {
		this.segmentsList = segmentsList;
	}

	public void addSegment(SimpleTransactionsSegment segment) {
		segmentsList.add(segment);
	}
}
