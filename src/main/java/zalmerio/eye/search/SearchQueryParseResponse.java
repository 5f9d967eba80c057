/*
 * A search query as parsed: its error, or the query for all sources (and, when the query names
 * sources, the query of each).
 */
package zalmerio.eye.search;

import java.util.HashMap;

public class SearchQueryParseResponse {
	protected String errorMessage;
	protected HashMap<String, String> sourcesToQueries;
	protected String allQuery;

	public String getErrorMessage() {
		return errorMessage;
	}

	public HashMap<String, String> getSourcesToQueries() {
		return sourcesToQueries;
	}

	public String getAllQuery() {
		return allQuery;
	}
}
