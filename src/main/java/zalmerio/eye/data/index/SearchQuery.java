/*
 * A query handed to a search adapter: the user's search string, its parsed SearchTerm tree, the
 * order of results and how the adapter runs it (search mode, over-time results).
 */
package zalmerio.eye.data.index;

import java.io.Serializable;

import zalmerio.eye.util.search.SearchTerm;

public class SearchQuery implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Search mode: the normal search, or a search that must not load the logs' data sources. */
	public static final int SEARCH_MODE_DEFAULT = 0;
	public static final int SEARCH_MODE_NO_DATA_SOURCES = 1;

	protected String searchString;
	protected SearchTerm searchTerm;
	protected boolean isAscend = true;
	protected int searchMode = SEARCH_MODE_DEFAULT;
	protected boolean getOverTimeResults = false;

	public SearchQuery() {
	}

	public SearchQuery(String searchString, SearchTerm searchTerm) {
		this.searchString = searchString;
		this.searchTerm = searchTerm;
	}

	public String getSearchString() {
		return searchString;
	}

	public SearchTerm getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm = searchTerm;
	}

	public boolean isAscend() {
		return isAscend;
	}

	public void setAscend(boolean isAscend) {
		this.isAscend = isAscend;
	}

	public int getSearchMode() {
		return searchMode;
	}

	public boolean isGetOverTimeResults() {
		return getOverTimeResults;
	}

	public void setGetOverTimeResults(boolean getOverTimeResults) {
		this.getOverTimeResults = getOverTimeResults;
	}

	/**
	 * Queries are equal when they search the same string with the same term tree.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchQuery)) {
			return false;
		}
		SearchQuery other = (SearchQuery) obj;
		return (searchString == null ? other.searchString == null : searchString.equals(other.searchString))
				&& (searchTerm == null ? other.searchTerm == null : searchTerm.equals(other.searchTerm));
	}

	public int hashCode() {
		return searchString == null ? 0 : searchString.hashCode();
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return "searchString:" + searchString + "; searchTerm:" + searchTerm + "; ascend:" + isAscend;
	}
}
