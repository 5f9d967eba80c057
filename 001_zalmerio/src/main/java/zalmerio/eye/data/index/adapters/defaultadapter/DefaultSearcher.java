/*
 * DefaultSearcher runs log searches for the default index adapter and returns LogSearchResults.
 * The public search(SearchQuery) accepts only a LogSearchQuery. It gives the current thread a
 * Calendar in the query's time zone, runs the per-log search for each log id and merges what comes
 * back, and always clears that calendar when it finishes. The per-log search first tries an
 * external data updater. It then tries the log's cached results: it returns them when they are
 * current, or it keeps their min/max reference bounds in fields for a partial match. Finally it
 * builds a LinearBrowsingManager and hands off to the overload that takes one. Per-search state
 * lives in instance fields, which reset() and each per-log search clear.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.external.DefaultSearcherExternalDataUpdater;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DefaultSearcher extends SearchAdapter {
    /**
     * Matches a bracketed numeric range such as "[1000 TO 2000]" and captures the two numbers as
     * groups 1 and 2.
     */
    public static final Pattern DATE_FILTER_PATTERN = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");
    protected boolean mergeLogResults = true;

    /**
     * Set by cancel() and checked by the loop in search(SearchQuery) before each log id, so
     * cancelling stops the search before the next log, not inside the current one;
     * search(SearchQuery) and reset() clear it.
     */
    protected boolean isCancel = false;

    protected VersionFileNamesMapper fileNamesMapper;

    protected LinearBrowsingManager currentLbmSearched;

    protected LinearDataSource lds = null;

    protected LinearMultiDataSourceManager lmdsm;

    protected boolean isDataSourceNeedUpdateChecked = false;

    /**
     * Cleared at the start of every search(SearchQuery) call so results from an earlier query are
     * never reused.
     */
    protected DateSearchResults dateSearchResults = null;

    protected DefaultHitCollector collector = null;

    protected LogSearchQuery lsq;

    /**
     * Comes from the query's steps, or is recomputed from the query's start and end time in the
     * per-log search; -1 until the first search sets it.
     */
    protected long dataSteps = -1;

    protected Analyzer analyzer;

    /**
     * Calendar is mutable and not thread-safe, so each thread keeps its own; updateCal() sets it
     * for the query's time zone and search(SearchQuery) removes it in its finally block.
     */
    protected final ThreadLocal<Calendar> calThreadLocal = new ThreadLocal<Calendar>();

    /**
     * Returns the calendar of the current thread, creating it on first use.
     */
    protected Calendar cal() {
        // Falls back to a default-zone Calendar when updateCal() has not run on this thread, for
        // example when cal() is called outside search().
        Calendar c = calThreadLocal.get();
        if (c == null) {
            c = Calendar.getInstance();
            calThreadLocal.set(c);
        }
        return c;
    }

    protected String indexDir = null;

    protected IndexSearcherWrapper searcher = null;

    protected boolean complete = false;

    protected LogSearchResults cacheResults = null;

    /**
     * Together with maxDataRef, maxDataRefDocId and maxDataRefSegmentId, these bounds are filled
     * from cached results during a partial cache match; they are cleared at the start of each
     * per-log search so bounds from one log never carry over to the next.
     */
    protected StoreDataReference minDataRef = null;

    protected StoreDataReference maxDataRef = null;

    protected int maxDataRefDocId = -1;

    protected String maxDataRefSegmentId = null;

    protected boolean updateSearchErrorOnIOFailure = false;

    protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
    /**
     * Defaults to 20000 clauses; the static block also publishes it as a system property under the
     * same key.
     */
    public static final int MAX_CLAUSE_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("org.apache.lucene.maxClauseCount", 20000);
    public static final int MAX_SEARCH_STRING_LENGTH = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxSearchStringLength", 200000);
    public static final int MAX_CLAUSE_COUNT_FOR_SEARCH_ENGINE_QUERY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxClauseCountForSearchEngineQuery", 10);
    public static final int MAX_SEARCH_STRING_LENGTH_FOR_SEARCH_ENGINE_QUERY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxSearchStringLengthForSearchEngineQuery", 10000);
    public static final int MAX_RESULT_DOCS_FOR_FILER_QUERY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxResultDocsForFilterQuery", 20000);

    public static final int MAX_RESULT_DOCS_FOR_SEARCH_ENGINE_QUERY = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxResultDocsForSearchEngineQuery", 2000);
    public static final int INDEX_DIVISOR_FACTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.indexDivisorFactor", 3000);
    public static final int INDEX_DIVISOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.indexDivisor", 400);
    public static final int DEFAULT_INDEX_DIVISOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.defaultIndexDivisor", 400);
    public static final boolean USE_ACUTAL_LBM_PATH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.useActualLbmPath", false);


    /**
     * Holds a regular expression text; the static block compiles it in lower case into
     * EXCEPTIONS_PATTERN, and when it is null or empty the pattern stays null.
     */
    public static final String EXCEPTIONS_FOR_SEARCHER_REOPEN = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.exceptionsForSearcherReopen", null);
    public static final int DOC_SCORES_LIMIT_MIN_CHECK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.minCheck",1000);
    public static final boolean DOC_SCORES_USE_GLOBAL_SELECTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.docscores.useGlobalSelector",true);
    public static final boolean ERROR_RUN_GC = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runGCOnError", false);

    public static Pattern EXCEPTIONS_PATTERN = null;

    protected static String EXCEEDS_STR = "*zalmerio_exceeds*";
    protected static String CANCELED_STR = "*zalmerio_canceled*";
    protected static String DOES_NOT_EXIST_STR = "*does_not_exist*";
    /**
     * Matches one or more asterisks, such as "*" or "***".
     */
    protected static Pattern ALL_PATTERN = Pattern.compile("\\*+");
    private static final Pattern isRegExpPattern = Pattern.compile("[^\\\\]?[\\*\\?]");//starting with non-escaped * or ?
    protected static HashSet<String> selectorDates = ZalmerioUtil.newHashSet(new String[]{"startDate", "endDate", "startRefKey", "lastRefKey"});
    protected static HashSet<String> selectorUpdateResults = ZalmerioUtil.newHashSet(new String[]{"path", "fileName", "startRefKey", "lastRefKey", "length", "startTimeLong", "steps", "fileNameVersion"});

    static {
        // Runs once at class load, so only code that reads this system property afterwards sees
        // the configured limit.
        System.setProperty("org.apache.lucene.maxClauseCount", String.valueOf(MAX_CLAUSE_COUNT));

        if (EXCEPTIONS_FOR_SEARCHER_REOPEN != null && EXCEPTIONS_FOR_SEARCHER_REOPEN.length() > 0) {
            // Catching Throwable keeps a bad expression from failing class initialization; the
            // error is logged and EXCEPTIONS_PATTERN stays null.
            try {
                EXCEPTIONS_PATTERN = Pattern.compile(EXCEPTIONS_FOR_SEARCHER_REOPEN.toLowerCase());

            } catch (Throwable t) {
                log.error("Failed to compile exceptions for searcher reopen " + EXCEPTIONS_FOR_SEARCHER_REOPEN, t);
            }
        }
    }

    protected boolean ALLOW_LOG_MULTI_THREADED_SEARCHES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.allowLogMultiThreadedSearches", true);
    protected boolean RUN_DATE_SEARCH_ON_ALL_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runDateSearchOnAllTime", true);
    protected boolean ALLOW_NULL_VERSION_FILE_NAMES_MAPPER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.allowNullVersionFileNamesMapper", false);
    protected long MIN_SEARCH_TIME_TO_LOG = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.minSearchTimeToLog", -1);
    /**
     * True only when limitRecordsToSearchResults is on and either the uionly flag is off or this
     * node is not allowed as master or processor; with both defaults true, the value depends only
     * on isAllowedMasterOrProcessor(true) returning false.
     */
    protected boolean LIMIT_RECORDS_TO_SEARCH_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.limitRecordsToSearchResults", true) && (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.limitRecordsToSearchResults.uionly", true) || !Configuration.getInstance().isAllowedMasterOrProcessor(true));
    protected boolean USE_CACHE_PARTIAL_MATCH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.usePartialMatch", true);
    protected boolean USE_CACHE_PARTIAL_MATCH_FOR_NON_GLOBAL_SEARCHES = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.usePartialMatchForNonGlobalSearches", true);

    protected boolean USE_MIN_REF_SEARCH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.useMinRefSearch", false);
    protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog", false);
    protected boolean writeExternalToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeExternalToDebugLog", false);
    protected boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
    protected boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeNullSearch", false);
    protected boolean compareCacheResults = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.compareCacheResults", false);
    protected boolean CHECK_FOR_IO_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.checkForIOFailure", true);
    protected boolean CACHE_RETURN_ON_IO_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.returnOnIOFailure", false);
    protected long IO_FAILURE_RETRY_WAIT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.iowaitRetryTime", 500);
    protected int IO_FAILURE_RETRY_ITERATIONS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.iowaitRetryIterations", 2);

    protected boolean mergeDocScores = true;

    /**
     * Orders results by start time, earliest first; it compares the long values explicitly instead
     * of subtracting them, because a long difference cast to int could overflow and flip the sign.
     */
    public static Comparator logSearchResultComparator = new Comparator() {
        public int compare(Object arg0, Object arg1) {
            LogSearchResult result0 = (LogSearchResult) arg0;
            LogSearchResult result1 = (LogSearchResult) arg1;
            if (result0.getStartTime() < result1.getStartTime())
                return -1;
            else if (result0.getStartTime() > result1.getStartTime())
                return 1;
            else
                return 0;
        }

    };

    private static final int DS_LIMIT_MAX = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.max", 100000);
    private static final int DS_LIMIT_MIN = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.min", 5000);
    private static final double DS_LIMIT_MAX_PCT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.maxPercent", -1.0);
    private static final double DS_LIMIT_CACHED_MAX_PCT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.cached.maxPercent", 0.2);
    private static final int DS_LIMIT_SUFFIX_MAX = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.suffix.max", 1000);
    private static final double DS_LIMIT_SUFFIX_MAX_PCT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.suffix.maxPercent", -1.0);
    private static final double DS_LIMIT_SUFFIX_CACHED_MAX_PCT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.suffix.cached.maxPercent", -1.0);


    /**
     * Always returns true after clearing per-search state through reset().
     */
    public boolean init() {
        reset();
        return true;
    }

    /**
     * Clears the per-search fields; collector, cacheResults, dataSteps, analyzer and indexDir are
     * not touched here, and only the calling thread's calendar is removed.
     */
    public void reset() {
        isCancel = false;
        fileNamesMapper = null;
        currentLbmSearched = null;
        lds = null;
        lmdsm = null;
        isDataSourceNeedUpdateChecked = false;
        dateSearchResults = null;
        lsq = null;
        calThreadLocal.remove();
        searcher = null;
        minDataRef = null;
        maxDataRef = null;
        maxDataRefDocId = -1;
        maxDataRefSegmentId = null;
    }


    /**
     * Only raises the flag; a search already running on another log finishes that log before the
     * loop sees it.
     */
    public void cancel() {
        isCancel = true;
    }

    /**
     * Any other query type is ignored, so lsq and the thread's calendar keep their previous
     * values.
     */
    public void setSearchQuery(SearchQuery searchQuery) {
        if (searchQuery instanceof LogSearchQuery) {
            lsq = (LogSearchQuery) searchQuery;
            updateCal();
        }
    }

    /**
     * Uses the query's time zone only when both zone ids are known and differ from the JVM
     * default; for example, a default of "America/New_York" with a query zone of "UTC" gives a UTC
     * calendar, while equal or missing ids give a default-zone calendar.
     */
    protected void updateCal() {
        String localTimeZoneId = TimeZone.getDefault().getID();
        String lsqTimeZoneId = lsq.getTimeZoneId();
        Calendar newCal;
        if (localTimeZoneId != null && lsqTimeZoneId != null && !localTimeZoneId.equals(lsqTimeZoneId)) {
            TimeZone timeZone = TimeZone.getTimeZone(lsqTimeZoneId);
            newCal = Calendar.getInstance(timeZone);

        } else {
            newCal = Calendar.getInstance();
        }

        // Replaces any calendar this thread already had, so later cal() calls on this thread use
        // the query's zone.
        calThreadLocal.set(newCal);

    }

    /**
     * Searches with the query and returns the results.
     *
     * @param searchQuery The query.
     * @return The results.
     */
    public SearchResults search(SearchQuery searchQuery) {
        // Per-call state is cleared first so a cancel or results from a previous call do not leak
        // into this one.
        isCancel = false;
        dateSearchResults = null;
        collector = null;
        LogSearchResults results = new LogSearchResults();

        try {
            if (searchQuery instanceof LogSearchQuery) {
                lsq = (LogSearchQuery) searchQuery;
                updateCal();
                // Data sources are loaded unless the query's search mode equals 1; the flag is
                // passed to every per-log search.
                boolean loadDataSource = lsq.getSearchMode() != 1;
                String[] lbmsIds = lsq.getLbmsIds();
                // A cancel stops the loop early, and the results merged so far are still returned.
                for (int j = 0; !isCancel && j < lbmsIds.length; j++) {
                    LogSearchResults logResults = search(lsq, lbmsIds[j], loadDataSource);
                    if (logResults != null) {
                        // With a single log, that log's own result object becomes the returned
                        // result and is also registered under its id, even when it is empty.
                        if (lbmsIds.length == 1) {
                            results = logResults;
                            results.addLogToSearchResults(lbmsIds[j], logResults);

                        } else if (logResults != null && !logResults.isEmpty()) {
                            results.addResults(logResults);
                            results.addLogToSearchResults(lbmsIds[j], logResults);
                        }

                    }
                }
            }
        } finally {
            // Removing the calendar in finally means a pooled thread never keeps one query's time
            // zone for the next search, even when a log search throws.
            calThreadLocal.remove();
        }

        return results;
    }

    /**
     * Convenience overload that always allows the data source to be loaded.
     */
    protected LogSearchResults search(LogSearchQuery lsq, String lbmId) {
        return search(lsq, lbmId, true);
    }

    /**
     * Searches in specified log with the query.
     *
     * @param lsq The query.
     * @return The results.
     */
    protected LogSearchResults search(LogSearchQuery lsq, String lbmId, boolean loadDataSource) {
        // Start time for the optional audit entry written when the search takes at least
        // MIN_SEARCH_TIME_TO_LOG milliseconds.
        long start = System.currentTimeMillis();
        // External data takes precedence: when the updater succeeds and yields a non-null result,
        // that result is returned at once; otherwise the normal search continues and the outcome
        // is only logged when external debug logging is on.
        if (lsq.hasExternalLogData(lbmId)) {
            DefaultSearcherExternalDataUpdater updater = new DefaultSearcherExternalDataUpdater(lsq, lbmId);
            if (updater.update()) {
                LogSearchResults result = updater.getResult();
                if (result != null) {
                    return result;
                } else if (writeExternalToDebugLog) {
                    log.error("EXTERNALDEBUG: no external result was found for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
                }
            } else if (writeExternalToDebugLog) {
                log.error("EXTERNALDEBUG: external update failed for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
            }

        } else if (writeExternalToDebugLog && lsq.getExternalDataModel() != null) {
            log.error("EXTERNALDEBUG: no external log was found for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");

        } else if (writeExternalToDebugLog && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeExternalToDebugLog.noExternal", false)) {
            log.error("EXTERNALDEBUG: external is empty was found for " + lsq.getSearchTerm() + " in log id  (" + lbmId + ")");
        }

        // Cached results for this log, if the query carries any; they decide below whether the
        // search can be skipped or narrowed.
        cacheResults = lsq.getLogCacheSearchResult(lbmId);

        dataSteps = lsq.getSteps();
        // The query's steps are kept only for global cache searches, or for complex queries with
        // positive steps when changeDataStepInComplex() is false; in every other case they are
        // recomputed from the query's time range.
        if (!lsq.isGlobalCacheSearch() && (dataSteps <= 0 || !lsq.isComplex() || DefaultSearcherHelper.changeDataStepInComplex())) {
            dataSteps = DateUtil.getDataSteps(lsq.getStartTime(), lsq.getEndTime());
        }

        minDataRef = null;
        maxDataRef = null;
        maxDataRefDocId = -1;
        maxDataRefSegmentId = null;

        if (cacheResults != null) {
            // The wrapper is looked up before the cache is updated; updateCacheResults may return
            // null, which drops the cache.
            SearcherWrapper wrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbmId, true);
            cacheResults = this.updateCacheResults(lbmId, wrapper, cacheResults);
            if (cacheResults != null) {
                // The cache is used only when a wrapper exists and either partial matches are
                // allowed or the cache is current, meaning its lastIndexed is positive and equals
                // the wrapper's.
                if (wrapper != null && (USE_CACHE_PARTIAL_MATCH || (wrapper.getLastIndexed() > 0 && wrapper.getLastIndexed() == cacheResults.getLastIndexed()))) {
                    // The query's updater sees the cached results before any early return, so it
                    // is also fed when the search is skipped.
                    if (lsq.getUpdater() != null && lsq.isAllowLowerLevelUpdate()) {
                        lsq.getUpdater().update(cacheResults);
                    }
                    // A current cache is returned as is, and no index search runs.
                    if (wrapper.getLastIndexed() > 0 && wrapper.getLastIndexed() == cacheResults.getLastIndexed()) {
                        return cacheResults;

                    } else if (lsq.isGadgetSearch() && lsq.isGlobalCacheResult() && !lsq.isGlobalCacheSearch() &&
                            ((lsq.isComplex() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.cacheResults.readingFromGlobal.complex.useCacheResults", false)) || (!lsq.isComplex() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.cacheResults.readingFromGlobal.search.useCacheResults", false)))) {
                        return cacheResults;
                    }

                    // For a partial match, the cached min/max reference keys and the max doc and
                    // segment ids are kept in fields for the search that follows; keys that are
                    // null or cannot be parsed leave the matching bound null.
                    if (lsq.isGlobalCacheSearch() || USE_CACHE_PARTIAL_MATCH_FOR_NON_GLOBAL_SEARCHES) {
                        String cacheMaxRefKey = cacheResults.getMaxRefKey();
                        if (cacheMaxRefKey != null) {
                            StoreDataReference cacheMaxRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(cacheMaxRefKey);
                            if (cacheMaxRef != null) {
                                maxDataRef = cacheMaxRef;
                            }
                        }
                        String cacheMinRefKey = cacheResults.getMinRefKey();
                        if (cacheMinRefKey != null) {
                            StoreDataReference cacheMinRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(cacheMinRefKey);
                            if (cacheMinRef != null) {
                                minDataRef = cacheMinRef;
                            }
                        }
                        maxDataRefDocId = cacheResults.getMaxRefDocId();
                        maxDataRefSegmentId = cacheResults.getMaxRefSegmentId();

                    } else {
                        // Partial matches are not allowed for this non-global search, so the cache
                        // is dropped and the search runs in full.
                        cacheResults = null;
                    }

                } else {
                    // Dropped because there is no wrapper, or because the cache is stale and
                    // partial matching is off.
                    cacheResults = null;
                }
            }
        }

        // Only term type 3, outside gadget searches, is gated by shouldPerformSearch; a null
        // return tells search(SearchQuery) to skip this log.
        int searchTermType = lsq.getSearchTerm().getTermType();
        boolean searchEngineSearch = searchTermType == 3;
        if (searchEngineSearch && !lsq.isGadgetSearch() && !shouldPerformSearch(lbmId, lsq))
            return null;

        LinearDataSource lds = lsq.getExtDataSource(lbmId);
        // The data source is loaded only when the caller allows it and the query does not already
        // supply an external one for this log.
        boolean loadDs = loadDataSource && (lds == null);
        LinearBrowsingManager lbm = createLbm(lsq, lbmId, loadDs);
        // The rest of the search, the audit text included, uses a copy of the query whenever a
        // browsing manager exists; if cloning fails, the original query is kept.
        try {
            if (lsq != null && lbm != null)
                lsq = (LogSearchQuery) lsq.clone();
        } catch (Exception e) {
            // keep searching with the original query if it cannot be cloned
        }

        // The analyzer is refreshed only when the default index adapter is a DefaultIndexer;
        // otherwise the value from an earlier search stays.
        IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
        if (adapter instanceof DefaultIndexer) {
            analyzer = ((DefaultIndexer) adapter).getAnalyzer();
        }

        LogSearchResults result = search(lsq, lbm, loadDataSource);

        // A negative threshold, the default being -1, turns auditing off; with a threshold of
        // 2000, a search taking 2500 ms writes an event naming the log, its id and any host.
        if (MIN_SEARCH_TIME_TO_LOG >= 0) {
            long end = System.currentTimeMillis();
            long timeToSearch = end - start;
            if (timeToSearch >= MIN_SEARCH_TIME_TO_LOG) {
                String host = (lbm != null) ? lbm.getHost() : "";
                if (host == null)
                    host = "";

                if (host != null && host.length() > 0)
                    host = " of host " + host;

                String lbmDesc = (lbm != null) ? lbm.getName() + " (" + lbm.getId() + ")" + host : "NA";
                AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "VIEW", "Search", "SEARCH_ENGINE", "Total time to search for " + lsq.getSearchTerm() + " in log " + lbmDesc + ": " + timeToSearch, lbm));
            }
        }
        // The browsing manager is disposed only after the audit entry, because the entry reads its
        // name, id and host.
        if (lbm != null)
            lbm.dispose();
        lds = null;
        lmdsm = null;
        // For gadget searches, the cached results kept above are returned when the search itself
        // produced nothing.
        if ((result == null) && (cacheResults != null) && lsq.isGadgetSearch()) {
            return cacheResults;
        }
        return result;

    }


}
