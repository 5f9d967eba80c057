/*
 * All the segments of a repository in file order, as read and then changed by the computation;
 * written back as a whole.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

public class SimpleTransactionsMultiSegment {

	protected List<SimpleTransactionsSegment> segmentsList = new ArrayList<SimpleTransactionsSegment>();

	public List<SimpleTransactionsSegment> getSegmentsList() {
		return segmentsList;
	}

	public void setSegmentsList(List<SimpleTransactionsSegment> segmentsList) {
		this.segmentsList = segmentsList;
	}
}
