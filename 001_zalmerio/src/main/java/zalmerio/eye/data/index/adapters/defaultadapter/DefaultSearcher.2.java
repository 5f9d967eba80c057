/*
 * Searches one log's default index: the two-argument entry point finds the log's data source and
 * hands off to an overload for that source type. General sources go through a retry loop that
 * calls search0 on I/O failures, and search0 runs the index query and builds the result list. When
 * cacheResults is set, new hits are merged into the cached over-time results and doc scores, and
 * shouldPerformSearch limits the work to index segments the cache does not cover. Instance fields
 * hold the state of the current search and are reset to their starting values before each retry.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.store.AlreadyClosedException;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.search.SearchTerm;

public class DefaultSearcher extends SearchAdapter {
	
	protected boolean isCancel = false;
	
	/**
	 * Set by search when loadDataSource is true; an external source supplied by the query for this
	 * log takes precedence over the builder's source.
	 */
	protected LinearDataSource lds = null;	
	/**
	 * Assigned only for MultiFilesDataSource sources, direct or under an XML element source; for
	 * other source types it keeps whatever value it already had.
	 */
	protected LinearMultiDataSourceManager lmdsm;
		
	/**
	 * Cleared along with collector after each failed attempt so the next attempt starts without
	 * them.
	 */
	protected DateSearchResults dateSearchResults = null;
	protected DefaultHitCollector collector = null;	
	
	/**
	 * Passed to mergeResultsOverTime when new over-time results are merged into cached ones; -1
	 * until assigned elsewhere.
	 */
	protected long dataSteps = -1;
	
	protected String indexDir = null;
	/**
	 * Holds the index searcher only while search0 runs; the finally block and the retry loop both
	 * reset it to null.
	 */
	protected IndexSearcherWrapper searcher = null;
	
	/**
	 * Set to true in search0's finally block, so it is true after any attempt that found the index
	 * directory, whether that attempt succeeded, returned null or threw.
	 */
	protected boolean complete = false;
	
	/**
	 * When non-null, search0 starts from its over-time results and doc scores, and a failing
	 * non-I/O search returns it unchanged.
	 */
	protected LogSearchResults cacheResults = null;
	/**
	 * The min and max references are snapshotted before the retry loop and restored after every
	 * failed attempt, so each retry sees the same bounds as the first.
	 */
	protected StoreDataReference minDataRef = null;
	protected StoreDataReference maxDataRef = null;
	protected int maxDataRefDocId = -1;
	protected String maxDataRefSegmentId = null;
	/**
	 * True only while more attempts remain, provided CHECK_FOR_IO_FAILURE is on and at least two
	 * attempts are configured; the last attempt clears it unless the query is a global cache
	 * search and CACHE_RETURN_ON_IO_FAILURE is on.
	 */
	protected boolean updateSearchErrorOnIOFailure = false;
		
	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
	
	/**
	 * Read once when the class loads; when true, search0 requests a garbage collection before
	 * rethrowing any failure.
	 */
	public static final boolean ERROR_RUN_GC = Configuration.getInstance()
		.getPropertiesManager()
		.getPropertyAsBoolean("index.adapters.defaultadapter.runGCOnError",
				false);
	/**
	 * Matched against the lower-cased message of an I/O failure; a match reopens the log's default
	 * searcher. When it is null, the retry loop neither reopens the searcher nor sleeps between
	 * attempts.
	 */
	public static Pattern EXCEPTIONS_PATTERN;
	
	/**
	 * These settings are read for each new instance, so a configuration change affects only
	 * searchers created afterwards.
	 */
	protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog", false);
	protected boolean compareCacheResults = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.compareCacheResults", false);
	protected boolean CHECK_FOR_IO_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.checkForIOFailure", true);
	protected boolean CACHE_RETURN_ON_IO_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.returnOnIOFailure", false);
	/**
	 * Milliseconds to sleep before the next attempt, used only when EXCEPTIONS_PATTERN is set.
	 */
	protected long IO_FAILURE_RETRY_WAIT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.iowaitRetryTime", 500);	
	/**
	 * Number of attempts, including the first. With 1 there is no retry and the error flag stays
	 * off; with 0 or less the loop never runs and search returns null.
	 */
	protected int IO_FAILURE_RETRY_ITERATIONS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.iowaitRetryIterations", 2);
	/**
	 * Sorts the per-log results when the query groups by logs.
	 */
	public static Comparator logSearchResultComparator;
	
	/**
	 * Outcome of one index query. search0 turns FAILED into an error result, and turns every other
	 * status except OK into a null return.
	 */
	static class ResultWrapper {
		static final int OK = 1;
		static final int FAILED = 2;
		static final int TOO_MANY_CLAUSES = 3;
		static final int QUERY_NOT_SUPPORTED = 4;
		static final int CANCELED = 5;
		static final int CONTINUE = 6;
		
		int status;
		Set results;
		DocScores docScores;
		SearchState searchState;
		
		ResultWrapper() {
		}
		
		ResultWrapper(int status, Set results) {
			this.status = status;
			this.results = results;
		}
		
		ResultWrapper(int status, Set results, DocScores docScores, SearchState searchState) {
			this.status = status;
			this.results = results;
			this.docScores = docScores;
			this.searchState = searchState;
		}
	}
		
	protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm) {
		return search(lsq, lbm, true);
	}
	
	/**
	 * A data source type matched by none of the branches, or a null manager, yields null.
	 */
	protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, boolean loadDataSource) {
	
		if (lbm == null) {
			return null;
		}
		
		if (loadDataSource) {
			// The first instanceof branch that matches wins. A source that implements several of
			// these types is therefore dispatched by the order of the checks.
			lds = lsq.getExtDataSource(lbm.getId());
			if (lds == null) {
				lds = lbm.getLinearDataBuilder().getLinearDataSource();
			}
			
			if (lds == null) {
				return null;
			}
	
			if (lds instanceof MultiLogBrowsingDataSource) {
				return this.search(lsq, lbm, (MultiLogBrowsingDataSource)lds);
			} else if (lds instanceof MultiFilesDataSource) {
				lmdsm = ((MultiFilesDataSource)lds).getDataSourceManager();				
				// The cast selects the LogDataSource overload, after lmdsm has been captured from
				// the multi-file source.
				return this.search(lsq, lbm, (LogDataSource)lds);
			} else if (lds instanceof MultiLogDataSource) {
				return this.search(lsq, lbm, (MultiLogDataSource)lds);
			} else if (lds instanceof StoreDataSource) {			
				return this.search(lsq, lbm, (StoreDataSource)lds);
			} else if (lds instanceof XMLElementDataSource) {
				// An XML element source is searched only when its underlying source is a
				// MultiFilesDataSource; any other underlying source returns null.
				XMLElementDataSource xmlDs = (XMLElementDataSource)lds;				
				LogDataSource logDs = xmlDs.getDataSource();				
				if (logDs instanceof MultiFilesDataSource) {
					lmdsm = ((MultiFilesDataSource)logDs).getDataSourceManager();					
					return this.search(lsq, lbm, (XMLElementDataSource)lds);
				}
				
				return null;
			} else if (lds instanceof ProxyLinearDataSource){			
				return this.search(lsq, lbm, (ProxyLinearDataSource)lds);
			} else if (lds instanceof WinEventDataSource) {
				// Windows event and online database sources have the static type LinearDataSource,
				// so they reach the general retrying overload below.
				return this.search(lsq, lbm, lds);
			} else if (lds instanceof OnlineDBDataSource) {
				return this.search(lsq, lbm, lds);
			}
	
			return null;
		}
		
		// Without loading, the manager's type decides. Proxy logs use the builder's source;
		// everything else is searched with a null source, so search0 keeps the index order and
		// skips the start-reference sort.
		String type = lbm.getType();
		if (type == null) {
			return null;
		}
			
		if (type.equals("PROXY_LOG_TYPE")) {			
			// A local variable, so the lds field is not updated on this path.
			LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
			return this.search(lsq, lbm, (ProxyLinearDataSource)lds);
		} 
		
		return this.search(lsq, lbm, (LinearDataSource)null);
	}
	
	/**
	 * Returns false when the log has no committed data or its searcher does not use multiple
	 * segments. Otherwise it returns false only when no segment remains after intersecting the
	 * date-range segments with the reference segments. For example, date segments {a,b} and
	 * reference segments {b,c} leave {b}, so the search runs, while reference segments {c} leave
	 * nothing.
	 */
	protected boolean shouldPerformSearch(String lbmId, LogSearchQuery lsq) {
		SearcherWrapper searcherWrapper = null;
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		
		if (logInfo == null || logInfo.hasDataCommit() == false) {
			return false;
		}

		try {
			searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbmId);
			
			if (searcherWrapper == null) {
				return false;
			}
			
			IndexSearcherWrapper searcher = (IndexSearcherWrapper)searcherWrapper.getSearcher();			
			if (!(searcher instanceof MultiSegmentIndexSearcher)) {
				return false;
			}
			
			MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher)searcher;				
			long queryStartTime = lsq.getStartTime();
			long queryEndTime = lsq.getEndTime();
			boolean shouldPerformSearch = true;
			HashSet segmentsToUseForDateSearch = null;
			
			// The date filter applies only when the query has both a positive start time and a
			// positive end time. A null segment set from the searcher means no date restriction.
			if (queryStartTime > 0 && queryEndTime > 0) {
				segmentsToUseForDateSearch = multiSearcher.getSegmentsToUseForDateSearch(queryStartTime, queryEndTime);
				shouldPerformSearch = (segmentsToUseForDateSearch == null || segmentsToUseForDateSearch.size() > 0);
			}
				
			if (shouldPerformSearch) {
				DataReference minRef = lsq.getMinRefByLog(lbmId);
				DataReference maxRef = lsq.getMaxRefByLog(lbmId);
				
				if (cacheResults == null && (minRef instanceof StoreFileDataReference || maxRef instanceof StoreFileDataReference)) {				
					HashSet segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference((StoreFileDataReference)minRef, (StoreFileDataReference)maxRef);					
					if (segmentsToUseByReference != null && segmentsToUseForDateSearch != null) {
						segmentsToUseByReference.retainAll(segmentsToUseForDateSearch);                                             					
						shouldPerformSearch = (segmentsToUseByReference == null || segmentsToUseByReference.size() > 0);
					}
				}
				else if (cacheResults != null) {
					HashSet segmentsToUseByReference = null;
					
					if (minDataRef instanceof StoreFileDataReference && cacheResults.getStartTime() > lsq.getStartTime()) {
						segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference(null,  (StoreFileDataReference)minDataRef);
					}
					
					if (maxDataRef instanceof StoreFileDataReference) {
						HashSet segmentsToUseByMaxReference = multiSearcher.getSegmentsToUseByReference((StoreFileDataReference)maxDataRef, null);						
						
						if (segmentsToUseByReference == null) {
							segmentsToUseByReference = segmentsToUseByMaxReference;
						}
						else {
							segmentsToUseByReference.addAll(segmentsToUseByMaxReference);
						}
					}
					
					if (segmentsToUseByReference != null && segmentsToUseForDateSearch != null) {
						segmentsToUseByReference.retainAll(segmentsToUseForDateSearch);                                             					
						shouldPerformSearch = (segmentsToUseByReference == null || segmentsToUseByReference.size() > 0);
					}
				}
			}
			
			return shouldPerformSearch;
		} finally {
			// The wrapper is released in finally, so it is handed back on every return path and on
			// exceptions.
			if (searcherWrapper != null) {
				SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);
			}
		}		
	}
	
	protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds) {		
		LogSearchResults results = null;
		// Per-search state is captured once so that each failed attempt can restore it before the
		// next one.
		int len = this.IO_FAILURE_RETRY_ITERATIONS;		
		this.updateSearchErrorOnIOFailure = this.CHECK_FOR_IO_FAILURE && len > 1;
		int maxDataRefDocId = this.maxDataRefDocId;
		String maxDataRefSegmentId = this.maxDataRefSegmentId;			
		String minKey = cacheResults == null ? null : cacheResults.getMinRefKey();
		String maxKey = cacheResults == null ? null : cacheResults.getMaxRefKey();		
		Date startDate = cacheResults == null ? null : new Date(cacheResults.getStartTime());
		Date endDate =  cacheResults == null ? null : new Date(cacheResults.getEndTime());
		StoreDataReference cacheMaxRef = this.maxDataRef;
		StoreDataReference cacheMinRef = this.minDataRef;
		
		for (int i=0; i<len; i++) {
			// The last attempt must report I/O errors itself instead of expecting a retry, unless
			// cached results may be returned on I/O failure.
			if (i == len - 1 && (lsq.isGlobalCacheSearch() == false || this.CACHE_RETURN_ON_IO_FAILURE == false)) {
				this.updateSearchErrorOnIOFailure = false;
			}
			
			try {
				if (this.writeToDebugLog) {
					log.error("search iteration  " + i + " for log " + lbm + " = " + this.updateSearchErrorOnIOFailure + " , " + maxDataRefSegmentId + " , " + maxDataRefDocId + " , " + lbm.getId() + " , " + maxKey + " , " + startDate + " , " + endDate + " , " + this.maxDataRef + " , " + this.minDataRef);
				}
								
				// The first successful attempt returns at once, even when search0 returns null.
				results = search0(lsq, lbm, ds);					
				return results;
			}
			catch (Throwable t) {				
				// Only IOException and AlreadyClosedException are retried. Any other failure ends
				// the search, returning the cached results if there are any and null otherwise.
				if (t instanceof IOException || t instanceof AlreadyClosedException) {
					log.error("Failed to search for log " + lbm + " on " + (i+1) + " iteration , try to run again", t);
					Matcher m = null;
					if (lbm != null && EXCEPTIONS_PATTERN != null && t.getMessage() != null) {
						m = EXCEPTIONS_PATTERN.matcher(t.getMessage().toLowerCase());						
						if (m.find()) {
							// Reopens the log's default searcher and records an audit event, so
							// the next attempt does not reuse an index handle that failed.
							SearchEngineManager.getInstance().updateDefaultSearcher(lbm.getId());							
							AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Search", "SEARCH_ENGINE", "Reopening searcher of log " + lbm.getId() + " during search of " +lsq.getSearchTerm(), lbm));
						}
						try {
							Thread.sleep(IO_FAILURE_RETRY_WAIT);
						}
						catch (InterruptedException e) {
							
						}
					}
				}								
				else {
					log.error("Failed to search for log " + lbm + " on " + (i+1) + " iteration , stopping search", t);					
					if (cacheResults != null) {
						results = cacheResults;
					}
					return results;
				}
				
				// Undoes what the failed attempt changed, so the next attempt starts from the same
				// cache bounds and with no searcher or collector.
				this.maxDataRefDocId = maxDataRefDocId;
				this.maxDataRefSegmentId = maxDataRefSegmentId;			
				this.dateSearchResults = null;
				this.collector = null;
				this.searcher = null;
				this.maxDataRef = cacheMaxRef;
				this.minDataRef = cacheMinRef;
				// The updater is told about the failure only when lower-level updates are allowed
				// and the searchEngineCache.updateCacheWithFailure property, true by default, is
				// on.
				if (lsq.getUpdater() != null && lsq.isAllowLowerLevelUpdate() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.updateCacheWithFailure", true)) {				
					lsq.getUpdater().updateFailure(lbm.getId());
				}
			}
		}
		
		// Reached only when every attempt failed with an I/O error; results is still null at this
		// point.
		return results;
	}
	
	/**
	 * Carries the index directory's modification time and the wrapper's creation and last-indexed
	 * times into the index query.
	 */
	protected static class IndexInfo {
		long indexDate;
		long indexCreated;
		long lastIndexed;
		
		public IndexInfo(long indexDate, long indexCreated, long lastIndexed) {
			this.indexDate = indexDate;
			this.indexCreated = indexCreated;
			this.lastIndexed = lastIndexed;
		}		
	}
	
	protected LogSearchResults search0(LogSearchQuery lsq, LinearBrowsingManager lbm, LinearDataSource ds) throws Throwable {		
		List list = new ArrayList();
		LogSearchResults results = new LogSearchResults();		

		String path = DefaultIndexingHelper.getIndexDirectory(lbm.getId());		
		// If the log has no index directory on disk, the method returns null without searching.
		if (path != null && new File(path).exists()) {
			indexDir = path;	
			long indexDate = -1;
			List lbmList = new ArrayList();			
			DocScores lbmDocScores = null;
						
			// Cached over-time results are reused only when the cache holds exactly one result,
			// and the cached doc scores become the base for merging.
			if (cacheResults != null) {
				 lbmDocScores = cacheResults.getDocScores();				 
				 List<LogSearchResult> allResults = cacheResults.getAllResults();				 
				 if (allResults != null && allResults.size() == 1) {
					 LogSearchResult logSearchResult = allResults.get(0);
					 List<LogSearchResult> resultsOverTime = logSearchResult.getResultsOverTimeList();
					 if (resultsOverTime != null) {
						 lbmList.addAll(resultsOverTime);
					 }
				 }				
			}				
			
			SearcherWrapper searcherWrapper = null;
			IndexSearcherWrapper searcher = null;
			SearchTerm searchTerm = null;
			SearchState searchState = null;			
			
			try {				
				File f = new File(path);				
			    indexDate = f.lastModified();
			    
				searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbm.getId());
				
				if (searcherWrapper == null ) {
					return null;
				}
								
				results.setLastIndexed(searcherWrapper.getLastIndexed());
				results.setCreatedIndexed(searcherWrapper.getCreatedIndex());
				results.setStartTime(lsq.getStartTime());
				results.setEndTime(lsq.getEndTime());
				
				IndexInfo indexInfo = new IndexInfo(indexDate, searcherWrapper.getCreatedIndex(), searcherWrapper.getLastIndexed());
				
				searcher = (IndexSearcherWrapper)searcherWrapper.getSearcher();			
				this.searcher = searcher;
				
				if (searcher == null) {					
					return null;
				}
												
				searchTerm = lsq.getSearchTerm(lbm.getId(), lbm.getRecordMask());
				if (searchTerm == null) {
					return null;
				}
						
				int searchTermType = searchTerm.getTermType();								
				// term type 3 is a native search engine query
				boolean searchEngineSearch = searchTermType == 3;
				
				// The conversion and the query work on a clone, leaving the term held by the query
				// untouched.
				searchTerm = (SearchTerm)searchTerm.clone();
				SearchTerm luceneSearchTerm = DefaultSearcherHelper.createLuceneSearchTerm(searchTerm, searchEngineSearch);					
										
				ResultWrapper rw = search(luceneSearchTerm, searcher, indexInfo, path, searchEngineSearch, lbm, ds, searchTerm);						
				
				if (rw == null) {
					return null;
				}
				
				searchState = rw.searchState;
				// TOO_MANY_CLAUSES, QUERY_NOT_SUPPORTED, CANCELED and CONTINUE all return null
				// here. Only FAILED produces a result object, marked with an error.
				if (rw.status != ResultWrapper.OK) {
					if (rw.status == ResultWrapper.FAILED) {
						results.setError(true);
						return results;
					}
					else {
							return null;
					}
				}				
				
				if (rw.results != null) {
					// New over-time results are merged into the cached list using dataSteps. With
					// no cache, or an empty cached list, they are appended as they are.
					if (cacheResults != null  && lbmList.isEmpty() == false) {
						mergeResultsOverTime(lbmList, rw.results, dataSteps);
					}					
					else {
						lbmList.addAll(rw.results);	
					}					
						
					// When cached doc scores exist, new scores are merged into them between two
					// decreaseDocScoresList passes, first with true and then with false. Otherwise
					// the new scores are used as they are, after one pass with false.
					if (cacheResults != null  && lbmDocScores != null) {
						if (rw.docScores != null && rw.docScores.getDocScoresSize() > 0 ) {
							this.decreaseDocScoresList(lbmDocScores, true);							
							lbmDocScores.mergeDocScoresList(rw.docScores.getDocScoresList());
							this.decreaseDocScoresList(lbmDocScores, false);							
						}
					} 
					else {
						lbmDocScores = rw.docScores;
						this.decreaseDocScoresList(lbmDocScores, false);
					}					
				}
					
				if (isCancel) {				
				}
				
				// Search info is added for every query except a native engine query run without a
				// data source.
				if (!searchEngineSearch || ds != null) {
					LogSearchInfo info = createLogSearchInfo(lsq, lbm, ds, searcherWrapper);					
					results.addLogsSearchInfo(info);
				}
				
			} catch (Throwable e) {
				log.error("Failed during search of " + searchTerm + " in log " + lbm.getName() + " (" + lbm.getId() + ")", e);
				if (ERROR_RUN_GC) {
					System.gc();
				}
				// The failure is rethrown so the retry loop in search can decide between retrying
				// and stopping.
				throw e;
			}
			finally {
				try {
					if (searcherWrapper != null) {
						SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);						
					}
				}
				catch (Exception e) {
					log.error("Failed to close searcher for " + lbm.getName() + " (" + lbm.getId() + ")" , e);							
				}
				
				complete = true;
				this.searcher = null;				
			}
						
			boolean isEmpty = lbmList.isEmpty();
			// Grouped results are sorted with the shared comparator and then merged. The full
			// merge is skipped when an updater is present and allows lower-level updates, and
			// status 1 is set only on the non-quick path.
			if (lsq.isGroupByLogs()) {
				if (isEmpty == false && lbmList.size() > 1) { 
					Collections.sort(lbmList, DefaultSearcher.logSearchResultComparator);
				}
				
				if (lsq.isQuickGroupByLogs()) {
					if (!isEmpty) {
						lbmList = quickMergeLogSearchResults(lbmList);
					}
					list.addAll(lbmList);
				}
				else {
					if (!isEmpty && (lsq.getUpdater() == null || lsq.isAllowLowerLevelUpdate() == false)) {
						lbmList = mergeLogSearchResults(lbmList);
					}															
					list.addAll(lbmList);
					results.setStatus(1);
				}
			}
			else {				
				// Ungrouped results are ordered by start reference using the source's comparator,
				// with null entries first, before updateList adjusts them. A descending query then
				// reverses the whole list.
				if (ds != null) {
					final Comparator dsComparator = ds.getDataRefComparator();
					Comparator comparator = new Comparator() {
						
						@Override
						public int compare(Object o1, Object o2) {
							if (o1 == o2) {
								return 0;
							}
							
							if (o2 == null) {
								return 1;
							}
							
							if (o1 == null) {
								return -1;
							}
							
							LogSearchResult lsr1 = (LogSearchResult)o1;
							LogSearchResult lsr2 = (LogSearchResult)o2;
							
							int result = dsComparator.compare(lsr1.getStartRef(), lsr2.getStartRef());
							return result;
						}
					};
					
					Collections.sort(lbmList, comparator);
					list = lbmList;
					list = DefaultSearcher.updateList(list, ds, lsq.isGetOverTimeResults());
				}
				else {
					list = lbmList;
				}
				
				if (lsq.isAscend() == false) {
					Collections.reverse(list);
				}
			}
			
			results.setList(list);
			results.setDocScores(lbmDocScores);
			results.setSearchState(searchState);

			updateLogSearchResults(results);
			
			// Diagnostic only: logs a fatal entry when the cache had doc scores or over-time
			// results but the fresh search produced none. The returned results are not changed.
			if (cacheResults != null && this.compareCacheResults) {
				DocScores cacheResultsDocScores = cacheResults.getDocScores();
				boolean hasCacheResultsDocScores = false;
				if (cacheResultsDocScores != null) {
					List docScoresList = cacheResultsDocScores.getDocScoresList();
					hasCacheResultsDocScores = docScoresList != null && docScoresList.size() > 0;
				}
				
				LogSearchResult[] cacheResultsOverTime = null;
				boolean hasCacheResultsOverTime = false;
				
				List<LogSearchResult> allResults = cacheResults.getAllResults();				 
				if (allResults != null) {
					LogSearchResult result = allResults.get(0);
					if (result != null) {
						cacheResultsOverTime = result.getResultsOverTime();
						if (cacheResultsOverTime != null && cacheResultsOverTime.length > 0) { 
							hasCacheResultsOverTime = true;
						}
					}
				}
				
				if (hasCacheResultsDocScores && cacheResultsDocScores != null) {
					if (lbmDocScores == null) {
						log.fatal("Doc scores for search " + lsq.getSearchString() + " in log " + lbm.getName() + " (" + lbm.getId() + ") is NUll. Cache results doc scores size = " + cacheResultsDocScores.getDocScoresList().size());						
					}
					else {
						List docScoresList = lbmDocScores.getDocScoresList();
						if (docScoresList == null || docScoresList.size() == 0) {
							log.fatal("No doc scores for search " + lsq.getSearchString() + " in log " + lbm.getName() + " (" + lbm.getId() + "). Cache results doc scores size = " + cacheResultsDocScores.getDocScoresList().size());						
						}
					}
				}
											
				if (hasCacheResultsOverTime && cacheResultsOverTime != null && (list == null || list.size() == 0)) {
					log.fatal("No search results for search " + lsq.getSearchString() + " in log " + lbm.getName() + " (" + lbm.getId() + "). Cache search results size = " + cacheResultsOverTime.length);						
				}
			}
			
			return results;
		}
		
		// No index directory was found for the log.
		return null;
	}
	

}
