/*
 * Converts every search term of a collection with SearchTermConverter (the name keeps its
 * original spelling).
 */
package zalmerio.eye.util.search;

import java.util.Map;

import org.apache.log4j.Logger;

public class SearchTermsCoverter {
	private static final Logger log = Logger.getLogger(SearchTermsCoverter.class);

	/**
	 * A collection of the converted terms under the same names; a term that fails to convert is
	 * left out. Null for a null collection.
	 */
	public static SearchTermsCollection convertSearchTerm(SearchTermsCollection searchTerms, int target) {
		if (searchTerms == null) {
			return null;
		}
		SearchTermsCollection result = new SearchTermsCollection();
		for (Map.Entry<String, SearchTerm> entry : searchTerms.getSearchTerms().entrySet()) {
			try {
				result.addSearchTerm(entry.getKey(), SearchTermConverter.convertSearchTerm(entry.getValue(), target));
			} catch (Exception e) {
				log.error("Failed to convert search term " + entry.getKey(), e);
			}
		}
		return result;
	}
}
