/*
 * An ordered set of named search expressions (e.g. the terms of a saved view), converted together
 * from one search language to another.
 */
package zalmerio.eye.util.search;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchTermsCollection implements Serializable {
	private static final long serialVersionUID = 1L;

	protected LinkedHashMap<String, SearchTerm> searchTerms = new LinkedHashMap<String, SearchTerm>();

	public void addSearchTerm(String name, SearchTerm searchTerm) {
		searchTerms.put(name, searchTerm);
	}

	public SearchTerm getSearchTerm(String name) {
		return searchTerms.get(name);
	}

	public Map<String, SearchTerm> getSearchTerms() {
		return searchTerms;
	}
}
