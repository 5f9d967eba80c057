/*
 * Search state of a multi-segment index: the segments whose search has not completed yet.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.util.HashSet;

public class MultiSegmentSearchState extends SearchState {
	private static final long serialVersionUID = 1L;

	protected HashSet<String> nonCompletedSegments = new HashSet<String>();

	public HashSet<String> getNonCompletedSegments() {
		return nonCompletedSegments;
	}
}
