/*
 * What a search adapter returns for a SearchQuery; adapters return their own subclass, and results
 * of several searches (local and remote) are added together.
 */
package zalmerio.eye.data.index;

import java.io.Serializable;

public class SearchResults implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the other results to these; the base class holds none, subclasses override.
	 */
	public void addResults(SearchResults results) {
	}
}
