/*
 * Parsing of search queries.
 */
package zalmerio.eye.search;

public class SearchUtil {
	/**
	 * Parses a query for all sources: an error when its quotes or parentheses don't match.
	 */
	public static SearchQueryParseResponse getSearchQueryParseResponse(Object context, String query) {
		SearchQueryParseResponse response = new SearchQueryParseResponse();
		int depth = 0;
		boolean quoted = false;
		for (char c : query.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')' && --depth < 0) {
				break;
			}
		}
		if (quoted || depth != 0) {
			response.errorMessage = "Unbalanced " + (quoted ? "quotes" : "parentheses") + " in query " + query;
		} else {
			response.allQuery = query.trim();
		}
		return response;
	}
}
