/*
 * Holds the settings of a log search on top of the base SearchQuery: which logs to search, how to
 * group and match words, the time range, concurrency limits, cache and external-data inputs, and
 * lower and upper data references per log. Most members are plain accessors, so the behaviour that
 * matters sits in equals, in setDateSearch, in the per-log search term lookup, and in the per-log
 * reference lookups that fall back to the query-wide bounds. setDateSearch must run before
 * getSearchTerm(String, RecordMask) for a per-log query to be combined with the date term, because
 * that method reads dateSearch when it builds each log's term.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.util.search.SearchTerm;

public class LogSearchQuery extends SearchQuery{
	static final long serialVersionUID = 2567236149842007856L;

	protected static Logger log = Logger.getLogger(LogSearchQuery.class);
	protected String[] lbmsIds = null;
	protected boolean groupByLogs = true;
	protected boolean quickGroupByLogs = true;
	protected boolean updateSearchBlock = false;
	protected boolean useAllWords = false;

	/**
	 * Raw map from an lbm id to its LinearDataSource; every constructor creates it, so
	 * addExtDataSource works unless setExtDataSources replaces it with null.
	 */
	protected HashMap extDataSources = null;
	/**
	 * Raw map from an lbm id to a query string; while it is null, every log uses the base search
	 * term.
	 */
	protected HashMap sourcesToQueries = null;

	protected HashMap<String,List<String>> remoteLogsByXplgNodeId;

	/**
	 * Transient, as is updater below, so neither is serialized with the query and both are null
	 * after deserialization until set again.
	 */
	protected transient HashMap<String,XplgNode> xplgNodes;

	protected SearchTerm dateSearch = null;
	protected boolean findAllWords = false;
	protected boolean matchWholeWordsOnly = true;
	protected String timeZoneId; 
	/**
	 * A value of -1 means the bound is unset; the three-argument setDateSearch writes these only
	 * when at least one incoming bound differs from -1.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected long steps = -1;
	protected Map logsCacheResults = null;
	/**
	 * These three limits start at -1 and are passed on as set; this class never checks them.
	 */
	protected int numberOfConcurrentSearchedLogs = -1;
	protected int numberOfConcurrentSearchThreads = -1;
	protected int minNumberOfDocumentsForSearchThread = -1;
	protected boolean keepDocScoresList = false;
	protected transient LogsSearchResultsUpdater updater = null;
	protected boolean allowLowerLevelUpdate = true;

	protected HashMap<String,SearchState> searchStates  = null;

	protected DataReference minRef = null;
	protected DataReference maxRef = null;

	protected JobStatus status = null;

	protected boolean isComplex = false;
	protected boolean isIndexSummary = false;
	protected boolean isGlobalCacheSearch = false;
	protected boolean isGadgetSearch = true;
	protected boolean isGlobalCacheResult = false;
	protected boolean forceUseGlobalCacheOnly = false;
	protected ExternalSearchDataModel externalDataModel = null;

	protected boolean isCacheCleared = false;
	protected String origFullQuery = null;

	protected boolean inUserSearchMode = false;

	/**
	 * Per-log bounds that take priority over minRef and maxRef in getMinRefByLog and
	 * getMaxRefByLog; a log missing from a map falls back to the query-wide reference.
	 */
	protected Map<String,DataReference> logIdToMinDataRefMap	= null;
	protected Map<String,DataReference> logIdToMaxDataRefMap= null;


	public LogSearchQuery() {
		super();
		this.extDataSources = new HashMap();
	}

	/**
	 * Main constructor, which the two shorter ones call with a null search term, ascending order
	 * and grouping by logs turned on.
	 */
	public LogSearchQuery(String[] lbmsIds, String searchString, SearchTerm searchTerm,
			boolean isAscend, boolean groupByLogs, boolean useAllWords) {
		super(searchString, searchTerm);
		this.lbmsIds = lbmsIds;
		this.setAscend(isAscend);
		this.groupByLogs = groupByLogs;
		this.useAllWords = useAllWords;
		this.extDataSources = new HashMap();
	}

	/**
	 * The second argument is passed on as the search string, not as a SearchTerm; useAllWords is
	 * false here.
	 */
	public LogSearchQuery(String[] lbmsIds, String searchTerm) {
		this(lbmsIds, searchTerm, null, true, true, false);
	}

	public LogSearchQuery(String[] lbmsIds, String searchTerm, boolean useAllWords) {
		this(lbmsIds, searchTerm, null, true, true, useAllWords);
	}

	public String[] getLbmsIds() {
		return lbmsIds;
	}

	public void setLbmsIds(String[] lbmsIds) {
		this.lbmsIds = lbmsIds;
	}

	public boolean isGroupByLogs() {
		return groupByLogs;
	}

	public void setGroupByLogs(boolean groupByLogs) {
		this.groupByLogs = groupByLogs;
	}

	public boolean isQuickGroupByLogs() {
		return quickGroupByLogs;
	}

	public void setQuickGroupByLogs(boolean quickGroupByLogs) {
		this.quickGroupByLogs = quickGroupByLogs;
	}

	public boolean isUpdateSearchBlock() {
		return updateSearchBlock;
	}

	public void setUpdateSearchBlock(boolean updateSearchBlock) {
		this.updateSearchBlock = updateSearchBlock;
	}

	/**
	 * Equality needs the base query to be equal and the sort direction to match, then compares
	 * lbmsIds in order; flags such as groupByLogs, the time range and the maps are not compared.
	 */
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof LogSearchQuery) {
			LogSearchQuery query = (LogSearchQuery)obj;
			if(!super.equals(query)) { 
				return false;
			}

			if(this.isAscend != query.isAscend) {
				return false;
			}

			// Same array reference, including both null, counts as equal; if only one side is
			// null, the check below fails and the method returns false.
			if(this.lbmsIds == query.lbmsIds) {
				return true;
			}

			// Comparison is by position, so {"a","b"} and {"b","a"} are unequal, and arrays of
			// different lengths fall through to false.
			if(this.lbmsIds != null && query.lbmsIds != null && this.lbmsIds.length == query.lbmsIds.length) {
				for(int i = 0; i < this.lbmsIds.length; i++) {
					if(!this.lbmsIds[i].equals(query.lbmsIds[i])) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public boolean isUseAllWords() {
		return useAllWords;
	}

	public void setUseAllWords(boolean useAllWords) {
		this.useAllWords = useAllWords;
	}


	public HashMap getExtDataSources() {
		return extDataSources;
	}
	public void setExtDataSources(HashMap extDataSources) {
		this.extDataSources = extDataSources;
	}

	public void addExtDataSource(String lbmId, LinearDataSource ds) {
		this.extDataSources.put(lbmId, ds);
	}

	public LinearDataSource getExtDataSource(String lbmId) {
		return (LinearDataSource)this.extDataSources.get(lbmId);
	}

	public HashMap getSourcesToQueries() {
		return sourcesToQueries;
	}

	public void setSourcesToQueries(HashMap sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}

	public HashMap<String, List<String>> getRemoteLogsByXplgNodeId() {
		return remoteLogsByXplgNodeId;
	}

	public void setRemoteLogsByXplgNodeId(HashMap<String, List<String>> remoteLogsByXplgNodeId) {
		this.remoteLogsByXplgNodeId = remoteLogsByXplgNodeId;
	}

	public HashMap<String, XplgNode> getXplgNodes() {
		return xplgNodes;
	}

	public void setXplgNodes(HashMap<String, XplgNode> xplgNodes) {
		this.xplgNodes = xplgNodes;
	}



	public SearchTerm getDateSearch() {
		return dateSearch;
	}

	/**
	 * Derives the start and end from the term through DefaultSearcherHelper; for a null term both
	 * stay -1, so the overload below clears dateSearch but keeps the previous startTime, endTime
	 * and timeZoneId.
	 */
	public void setDateSearch(SearchTerm dateSearch) {
		long startTime = -1;
		long endTime = -1;
		if(dateSearch != null) {
			long[] startEnd = DefaultSearcherHelper.getStartAndEndTimeFromDateSearchTerm(dateSearch);
			startTime = startEnd[0];
			endTime = startEnd[1];
		}
		this.setDateSearch(dateSearch, startTime, endTime);
	}

	public void setDateSearch(SearchTerm dateSearch, long startTime, long endTime) {
		this.dateSearch = dateSearch;
		// If either bound is set, both are stored together, so a derived pair such as (1000, -1)
		// leaves endTime at -1. timeZoneId is taken from the JVM default at the time of this call.
		if(startTime != -1 || endTime != -1) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.timeZoneId = TimeZone.getDefault().getID();
		}
	}


	public boolean isFindAllWords() {
		return findAllWords;
	}

	public void setFindAllWords(boolean findAllWords) {
		this.findAllWords = findAllWords;
	}

	public boolean isMatchWholeWordsOnly() {
		return matchWholeWordsOnly;
	}

	public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly) {
		this.matchWholeWordsOnly = matchWholeWordsOnly;
	}

	/**
	 * Resolves the term for one log: with no sourcesToQueries, or no entry for lbmId, it returns
	 * the base term. Otherwise it parses that log's query against recordMask, adds the date term
	 * if one is set, and normalizes the result.
	 */
	public SearchTerm getSearchTerm(String lbmId, RecordMask recordMask) {
		SearchTerm st = null;
		if(sourcesToQueries == null) {
			return this.getSearchTerm();
		}
		// Values in sourcesToQueries must be Strings; any other type throws ClassCastException
		// here, outside the try.
		String queryString = (String)sourcesToQueries.get(lbmId);
		if(queryString != null) {
			QueryFilterParser parser = new QueryFilterParser();
			try {
				AbstractQueryFilter queryFilter = parser.parseQuery(queryString, recordMask);
				// If the parser returns null, or the filter yields no term, the method returns
				// null rather than the base term.
				if(queryFilter != null) {
					queryFilter.update();
					st = queryFilter.getFilterEntriesAsSearchTerm();
					SearchTerm dateSearchTerm = this.getDateSearch();
					if(st != null) {
						if(dateSearchTerm != null) {
							// combine the log's query with the date search term, which goes first: the
							// searcher limits only the terms after a date term to its time range
							SearchTerm tmp = new SearchTerm();
							tmp.addSearchTerm(dateSearchTerm, SearchTerm.AND);
							tmp.addSearchTerm(st, SearchTerm.AND);
							tmp.setTermType(SearchTerm.TERM_TYPE_SEARCH_ENGINE);
							st = tmp;
						}
						// Runs on the per-log term whether or not the date term was combined with
						// it.
						st.normalize();
					}
				}
			}
			catch (Exception e) {
				log.error("Failed to parse query " + queryString + " for log " + lbmId, e);
			}
			return st;
		}
		return this.getSearchTerm();
	}

	public String toString() {
		// Adds only the log ids to the base description; the other settings of this class are left
		// out.
		return super.toString() + "; lbmsIds:" + Arrays.toString(lbmsIds);
	}

	/**
	 * Does no copying of its own, so lbmsIds and the maps are exactly as super.clone leaves them.
	 */
	public Object clone() throws CloneNotSupportedException {
		LogSearchQuery lsq = (LogSearchQuery)super.clone();
		return lsq;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public Map getLogsCacheResults() {
		return logsCacheResults;
	}

	public void setLogsCacheResults(Map logsCacheResults) {
		this.logsCacheResults = logsCacheResults;
	}

	/**
	 * 
	 * @param logId
	 * 
	 * @return Cache search result associated with logId or null if not found
	 */
	public LogSearchResults getLogCacheSearchResult(String logId) {
		// Returns null when no cache map is set or logId has no entry; stored values must be
		// LogSearchResults, or the cast throws.
		return (this.logsCacheResults == null) ? null 
				: (LogSearchResults)this.logsCacheResults.get(logId);
	}

	public int getNumberOfConcurrentSearchedLogs() {
		return numberOfConcurrentSearchedLogs;
	}

	public void setNumberOfConcurrentSearchedLogs(
			int numberOfConcurrentSearchedLogs) {
		this.numberOfConcurrentSearchedLogs = numberOfConcurrentSearchedLogs;
	}

	public int getNumberOfConcurrentSearchThreads() {
		return numberOfConcurrentSearchThreads;
	}

	public void setNumberOfConcurrentSearchThreads(
			int numberOfConcurrentSearchThreads) {
		this.numberOfConcurrentSearchThreads = numberOfConcurrentSearchThreads;
	}

	public int getMinNumberOfDocumentsForSearchThread() {
		return minNumberOfDocumentsForSearchThread;
	}

	public void setMinNumberOfDocumentsForSearchThread(
			int minNumberOfDocumentsForSearchThread) {
		this.minNumberOfDocumentsForSearchThread = minNumberOfDocumentsForSearchThread;
	}

	public boolean isKeepDocScoresList() {
		return keepDocScoresList;
	}

	public void setKeepDocScoresList(boolean keepDocScoresList) {
		this.keepDocScoresList = keepDocScoresList;
	}

	public LogsSearchResultsUpdater getUpdater() {
		return updater;
	}

	public void setUpdater(LogsSearchResultsUpdater updater) {
		this.updater = updater;
	}

	public boolean isAllowLowerLevelUpdate() {
		return allowLowerLevelUpdate;
	}

	public void setAllowLowerLevelUpdate(boolean allowLowerLevelUpdate) {
		this.allowLowerLevelUpdate = allowLowerLevelUpdate;
	}

	public HashMap<String,SearchState> getSearchStates() {
		return searchStates;
	}

	public void setSearchStates(HashMap<String,SearchState> searchStates) {
		this.searchStates = searchStates;
	}

	public DataReference getMinRef() {
		return minRef;
	}

	/**
	 * A null logId, a null map or a missing entry all return the query-wide minRef, which may
	 * itself be null.
	 */
	public DataReference getMinRefByLog(String logId) {
		if(logId != null && this.logIdToMinDataRefMap != null) {
			DataReference dataReference = this.logIdToMinDataRefMap.get(logId);
			if(dataReference != null) return dataReference;
		}
		return this.getMinRef();
	}

	public void setMinRef(DataReference minRef) {
		this.minRef = minRef;
	}

	public DataReference getMaxRef() {
		return maxRef;
	}

	/**
	 * Mirrors getMinRefByLog for the upper bound, with the same fallback to maxRef.
	 */
	public DataReference getMaxRefByLog(String logId) {
		if(logId != null && this.logIdToMaxDataRefMap != null) {
			DataReference dataReference = this.logIdToMaxDataRefMap.get(logId);
			if(dataReference != null) return dataReference;
		}
		return this.getMaxRef();
	}

	public void setMaxRef(DataReference maxRef) {
		this.maxRef = maxRef;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}


	public boolean isComplex() {
		return isComplex;
	}

	public void setComplex(boolean isComplex) {
		this.isComplex = isComplex;
	}

	public boolean isGlobalCacheSearch() {
		return isGlobalCacheSearch;
	}

	public void setGlobalCacheSearch(boolean isGlobalCacheSearch) {
		this.isGlobalCacheSearch = isGlobalCacheSearch;
	}

	public boolean isGadgetSearch() {
		return isGadgetSearch;
	}

	public void setGadgetSearch(boolean isGadgetSearch) {
		this.isGadgetSearch = isGadgetSearch;
	}

	public boolean isGlobalCacheResult() {
		return isGlobalCacheResult;
	}

	public void setGlobalCacheResult(boolean isGlobalCacheResult) {
		this.isGlobalCacheResult = isGlobalCacheResult;
	}

	public boolean isForceUseGlobalCacheOnly() {
		return forceUseGlobalCacheOnly;
	}

	public void setForceUseGlobalCacheOnly(boolean forceUseGlobalCacheOnly) {
		this.forceUseGlobalCacheOnly = forceUseGlobalCacheOnly;
	}

	public ExternalSearchDataModel getExternalDataModel() {
		return externalDataModel;
	}

	public void setExternalDataModel(ExternalSearchDataModel externalDataModel) {
		this.externalDataModel = externalDataModel;
	}

	/**
	 * Returns null when no external data model is set; otherwise the model answers for logId.
	 */
	public ExternalSearchRecordsLogData getExternalLogData(String logId) {
		return((this.externalDataModel != null) ? 
				this.externalDataModel.getDataForLog(logId) : null);
	}

	/**
	 * Returns false without an external data model, so callers can check for data before calling
	 * getExternalLogData.
	 */
	public boolean hasExternalLogData(String logId) {
		return((this.externalDataModel != null) ? 
				this.externalDataModel.hasDataForLog(logId) : false);
	}

	public boolean isCacheCleared() {
		return isCacheCleared;
	}

	public void setCacheCleared(boolean cacheCleared) {
		this.isCacheCleared = cacheCleared;
	}

	public boolean isIndexSummary() {
		return isIndexSummary;
	}

	public void setIndexSummary(boolean indexSummary) {
		this.isIndexSummary = indexSummary;
	}

	public String getOrigFullQuery() {
		return origFullQuery;
	}

	public void setOrigFullQuery(String origFullQuery) {
		this.origFullQuery = origFullQuery;
	}

	public boolean isInUserSearchMode() {
		return inUserSearchMode;
	}

	public void setInUserSearchMode(boolean isUserSearchMode) {
		this.inUserSearchMode = isUserSearchMode;
	}

	public Map<String, DataReference> getLogIdToMinDataRefMap() {
		return logIdToMinDataRefMap;
	}

	public void setLogIdToMinDataRefMap(
			Map<String, DataReference> logIdToMinDataRefMap) {
		this.logIdToMinDataRefMap = logIdToMinDataRefMap;
	}

	public Map<String, DataReference> getLogIdToMaxDataRefMap() {
		return logIdToMaxDataRefMap;
	}

	public void setLogIdToMaxDataRefMap(
			Map<String, DataReference> logIdToMaxDataRefMap) {
		this.logIdToMaxDataRefMap = logIdToMaxDataRefMap;
	}
}
