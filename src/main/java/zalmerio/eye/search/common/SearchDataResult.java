/*
 * The result of a search: its request and what it found per log.
 */
package zalmerio.eye.search.common;

import java.io.Serializable;

public class SearchDataResult implements Serializable {
	private static final long serialVersionUID = 1L;

	protected SearchDataRequest request;
	protected SearchIndexResults indexResults;

	public SearchDataResult(SearchDataRequest request, SearchIndexResults indexResults) {
		this.request = request;
		this.indexResults = indexResults;
	}

	public SearchDataRequest getRequest() {
		return request;
	}

	public SearchIndexResults getIndexResults() {
		return indexResults;
	}
}
