/*
 * The search engine of the node: the default index adapter (the indexer) and search adapter (the
 * searcher) and a pool of open index searchers, one per log, shared by the searches running on
 * it and reopened when the log's index changes.
 */
package zalmerio.eye.data.index;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;

public class SearchEngineManager {
	private static final Logger log = Logger.getLogger(SearchEngineManager.class);

	private static SearchEngineManager instance;

	protected HashMap<String, SearcherWrapper> searchers = new HashMap<String, SearcherWrapper>();
	protected IndexAdapter defaultIndexAdapter = new DefaultIndexer();
	protected SearchAdapter defaultSearchAdapter;

	protected SearchEngineManager() {
	}

	public static synchronized SearchEngineManager getInstance() {
		if (instance == null) {
			instance = new SearchEngineManager();
		}
		return instance;
	}

	public IndexAdapter getDefaultIndexAdapter() {
		return defaultIndexAdapter;
	}

	public synchronized SearchAdapter getDefaultSearchAdapter() {
		if (defaultSearchAdapter == null) {
			defaultSearchAdapter = new DefaultSearcher();
		}
		return defaultSearchAdapter;
	}

	/**
	 * The pooled searcher of the log (opened on first use), counted as in use until
	 * releaseDefaultSearcherWrapper; null when the log has no index.
	 */
	public SearcherWrapper getDefaultSearcherWrapper(String lbmId) {
		return getDefaultSearcherWrapper(lbmId, false);
	}

	/**
	 * With infoOnly the pooled searcher is returned (opened if needed) without being counted as in
	 * use, for reading its index times; it must not be released then.
	 */
	public synchronized SearcherWrapper getDefaultSearcherWrapper(String lbmId, boolean infoOnly) {
		SearcherWrapper wrapper = searchers.get(lbmId);
		if (wrapper == null) {
			wrapper = DefaultIndexingHelper.openSearcherWrapper(lbmId);
			if (wrapper == null) {
				return null;
			}
			searchers.put(lbmId, wrapper);
		}
		if (!infoOnly) {
			wrapper.acquire();
		}
		return wrapper;
	}

	public void releaseDefaultSearcherWrapper(SearcherWrapper wrapper) {
		if (wrapper != null && wrapper.release()) {
			wrapper.close();
		}
	}

	/**
	 * Drops the pooled searcher of the log so the next search opens the index again; the old one
	 * is closed once no search uses it.
	 */
	public void updateDefaultSearcher(String lbmId) {
		SearcherWrapper old;
		synchronized (this) {
			old = searchers.remove(lbmId);
		}
		if (old != null && old.markObsolete()) {
			old.close();
		}
	}
}
