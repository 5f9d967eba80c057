/*
 * An index engine's searching side: runs SearchQuery objects over the indexes, answers questions
 * about them (indexed, date search support, end time, bounds) and converts search terms to its own
 * query language. Reports progress as a JobStatusHandler.
 */
package zalmerio.eye.data.index.adapters;

import java.util.Date;

import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermsCollection;

public abstract class SearchAdapter implements JobStatusHandler {

	public abstract SearchResults search(SearchQuery searchQuery);

	public abstract boolean init();

	public abstract void reset();

	public abstract void cancel();

	public abstract void setSearchQuery(SearchQuery searchQuery);

	public abstract boolean isIndexed(IndexedObject indexedObject);

	public abstract boolean dateSearchSupported(String lbmId);

	public abstract long getEndTime(String lbmId);

	public abstract DataReference[] getMaxDataRefFromFile(String lbmId);

	public abstract DataReference[] getMinMaxRefsByTime(String lbmId, Date minDate, Date maxDate, boolean forward) throws Exception;

	public abstract DataReference[] getMinMaxRefsByTime(String lbmId, LinearDataSource lds, Date minDate, Date maxDate, boolean forward) throws Exception;

	public abstract String updateAllWordsSearchTerm(String searchString);

	public abstract SearchTermsCollection convertSearchTermsToSearcher(SearchTermsCollection searchTerms);

	public abstract SearchTerm convertSearchTermToSearcher(SearchTerm searchTerm);
}
