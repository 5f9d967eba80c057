/*
 * Date search results of a multi-segment index: besides the merged ranges, the results of each
 * segment by segment id.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.segment;

import java.util.HashMap;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

public class MultiSegmentDateSearchResults extends DateSearchResults {
	protected HashMap<String, DateSearchResults> segmentsResults = new HashMap<String, DateSearchResults>();

	public void addDateSearchResults(String segmentId, DateSearchResults dateSearchResults) {
		segmentsResults.put(segmentId, dateSearchResults);
	}

	public boolean isEmpty() {
		for (DateSearchResults results : segmentsResults.values()) {
			if (results != null && !results.isEmpty()) {
				return false;
			}
		}
		return super.isEmpty();
	}
}
