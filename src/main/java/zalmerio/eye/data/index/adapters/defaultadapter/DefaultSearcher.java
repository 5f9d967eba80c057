/*
 * DefaultSearcher runs log searches for the default index adapter and returns LogSearchResults.
 * The public search(SearchQuery) accepts only a LogSearchQuery. It gives the current thread a
 * Calendar in the query's time zone, runs the per-log search for each log id and merges what comes
 * back, and always clears that calendar when it finishes. The per-log search first tries an
 * external data updater. It then tries the log's cached results: it returns them when they are
 * current, or it keeps their min/max reference bounds in fields for a partial match. Finally it
 * builds a LinearBrowsingManager and hands off to the overload that takes one. Per-search state
 * lives in instance fields, which reset() and each per-log search clear.
 *
 * Searches one log's default index: the two-argument entry point finds the log's data source and
 * hands off to an overload for that source type. General sources go through a retry loop that
 * calls search0 on I/O failures, and search0 runs the index query and builds the result list. When
 * cacheResults is set, new hits are merged into the cached over-time results and doc scores, and
 * shouldPerformSearch limits the work to index segments the cache does not cover. Instance fields
 * hold the state of the current search and are reset to their starting values before each retry.
 *
 * Runs a log search query against a Lucene index by walking a tree of search terms. search calls
 * itself on child terms and merges their document sets, intersecting or uniting them according to
 * each parent's children operator. Leaf terms are parsed with a whitespace analyzer, rewritten
 * into record queries and fed to a hit collector. The instance holds state shared across the
 * recursion: a date-only leaf stores its results in dateSearchResults, which later leaves use to
 * narrow their queries, and the first leaf of a log creates the collector its later leaves reuse.
 * decreaseDocScoresList separately trims an oversized doc scores list to limits taken from
 * configuration and the heap size.
 *
 * Runs Lucene searches over a log index: searchDates turns a SearchTerm into a date query on
 * "startDate". It may widen the query to whole time blocks, and it runs it through one
 * DefaultHitCollector together with optional reference-key, cache-gap and border-block queries to
 * produce DateSearchResults. The two multithreaded helpers fan a query out to one thread per split
 * query or per index segment, each with its own collector. They join all threads, turn any
 * recorded collector error into an IOException, and otherwise merge into the caller's collector.
 * The fields cacheResults, minDataRef, maxDataRef and lsq carry state from earlier searches into
 * segment selection and into updateLogSearchResults.
 *
 * Turns Lucene index hits into log search results. For each hit, createLogSearchResult works out
 * which data source the hit belongs to, using dsNamesMap as a per-search cache of file name
 * resolutions. It builds start and end data references for that source and, for over-time
 * searches, places the hit in a time window keyed by the window start in resultsOverTime. It can
 * also fold runs of adjacent hits into compact score entries. The query in lsq and the data source
 * manager in lmdsm are shared state that must be in place before hits are processed, and the merge
 * methods then combine per-source results into per-log or single over-time results.
 *
 * Answers index questions for logs kept in the default index: whether a log is indexed, whether
 * date search is supported, the last indexed time and reference, and which references bound a time
 * range. Most answers come from an indexMaxRef properties file in the log's index directory, which
 * getIndexProprties reads fresh on each call. Time-range bounds instead scan the stored uid and
 * start-time fields of every live document in the Lucene index. Merged and proxy logs are handled
 * by recursing into their member logs or by delegating to a remote searcher. For merged logs,
 * search runs the query on each member log and interleaves the results into combined start and end
 * references.
 *
 * Search adapter that turns generic search terms into this searcher's format, forwards queries for
 * proxied logs to a remote searcher, and builds the multi-source references that merged browsing
 * uses. The merge methods work on arrays of MergeSearchHelper: createMultiRef and updateMultiRef
 * build combined positions from each helper's start and end references, and getNextHelper picks
 * the helper to advance and pulls the others' bounds into line. The lsq field is read by
 * getDefaultHitCollector to limit segments, and updateSearchErrorOnIOFailure is copied onto every
 * collector it builds. mergeResultsOverTime folds time-bucketed results into one list with one
 * entry per step-aligned start time.
 *
 * Collects Lucene hits for log searches and decides whether cached search results can be reused
 * for a new query window. DefaultHitCollector receives document ids and, depending on mode flags
 * set before the search, does one of three things: it records where a reference-key hit lies in
 * the outer maxDataRefSegmentId and maxDataRefDocId, it gathers date-search documents into a
 * DateSearchResults, or it adds scored hits to a CompactDocScores filtered by an earlier date
 * search. The outer minDataRef and maxDataRef bound which documents date collection keeps.
 * updateCacheResults uses the outer LogSearchQuery to clip a cached result's time buckets to the
 * requested window, and returns either a trimmed clone or null when the cache cannot be reused.
 *
 * Collects Lucene hits for a log search and turns them into LogSearchResult objects that are
 * pushed to the query's updater. DefaultHitCollector is an inner class, so it shares the
 * searcher's cancel flag, query and static field selectors. While collecting, it keeps raw hits in
 * a compact buffer. updateResults then marks the search complete and builds results in one of two
 * ways: from the matched documents, or, for NOT queries, from every live document with the matched
 * record counts subtracted. It then streams the results out. Clones share the searcher and date
 * results but start with an empty hit buffer, so per-segment collectors can later be merged back
 * into one.
 *
 * Runs record searches over a Lucene index, either on one segment or across many segments.
 * DefaultHitCollector turns a SearchTerm into a record-aware Lucene query and holds per-search
 * settings such as date results, time zones and a time-range filter.
 * MultiSegmentDefaultHitCollector keeps one child collector per segment id. It passes each setting
 * down to every child and merges their result sets, date results and progress into its own. The
 * outer searcher holds the min/max store references that updateDateSearchDataRefs writes back
 * after a multi-segment pass, and getPrecentPosition reports progress from whichever collector is
 * current.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.external.DefaultSearcherExternalDataUpdater;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.AllRecordsQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentSearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.MultiSegmentDateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.DateSearchQueryWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.MultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.util.search.SearchTermsCollection;
import zalmerio.eye.util.search.SearchTermsCoverter;

// Searcher that turns index hits into log search results.
/**
 * Holds per-search state shared with every DefaultHitCollector it creates: collectors read the min
 * and max data references and write the reference-key hit position back into this object.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DefaultSearcher extends SearchAdapter {
    /**
     * Matches a bracketed numeric range such as "[1000 TO 2000]" and captures the two numbers as
     * groups 1 and 2.
     * Matches a whole bracketed range of two digit strings, so "[100 TO 200]" gives groups "100"
     * and "200"; because searchDates uses matches(), any extra text such as an AND clause means no
     * match.
     */
    public static final Pattern DATE_FILTER_PATTERN = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");
    protected boolean mergeLogResults = true;

    /**
     * Set by cancel() and checked by the loop in search(SearchQuery) before each log id, so
     * cancelling stops the search before the next log, not inside the current one;
     * search(SearchQuery) and reset() clear it.
	 * Polled by the merge search loops; once true, no further member logs are searched and merging
	 * stops with what was collected so far.
     */
//set to cancel the search query
    protected boolean isCancel = false;

    /**
 * Built lazily by getFileNamesMapper and kept once it is non-null, until the next log is searched.
 */
    protected VersionFileNamesMapper fileNamesMapper;

    protected LinearBrowsingManager currentLbmSearched;

    /**
	 * Set by search when loadDataSource is true; an external source supplied by the query for this
	 * log takes precedence over the builder's source.
	 */
    protected LinearDataSource lds = null;

    /**
	 * Assigned only for MultiFilesDataSource sources, direct or under an XML element source; for
	 * other source types it keeps whatever value it already had.
	 * Set as a side effect of getMinMaxRefsByTime to the manager of the multi-file source being
	 * examined, so it always reflects the most recent call.
	 */
    protected LinearMultiDataSourceManager lmdsm;

    protected boolean isDataSourceNeedUpdateChecked = false;

    /**
     * Cleared before each log of a search(SearchQuery) call so results of another log or query are
     * never reused.
	 * Cleared along with collector after each failed attempt so the next attempt starts without
	 * them.
     * Read by updateLogSearchResults as the signal that a date search produced results;
     * searchDates returns a local of the same name and does not assign this field.
     */
//hold the date search results
    protected DateSearchResults dateSearchResults = null;

    /**
 * Created by the first leaf search of a log and reset for each later leaf, so one collector serves
 * every leaf term of that log.
     * Replaced by a new collector on every searchDates call; its segmentsToUse are logged after
     * the search.
 */
    protected DefaultHitCollector collector = null;

    /**
     * Query being answered; its start and end time, steps, search mode and over-time flag drive
     * the windowing in createLogSearchResult and the merge choice in mergeLogSearchResults.
     */
// Query whose saved search states getDefaultHitCollector reads; when null, collectors are
// built with no segment restriction.
    protected LogSearchQuery lsq;

    /**
     * Comes from the query's steps, or is recomputed from the query's start and end time in the
     * per-log search; -1 until the first search sets it.
	 * Passed to mergeResultsOverTime when new over-time results are merged into cached ones; -1
	 * until assigned elsewhere.
     * Step used in place of the query's own step when the query has one and is not a global cache
     * search.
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

//the log index files location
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
 * When set, its min and max reference keys narrow the segments that a MultiSegmentIndexSearcher
 * search visits.
     * Results of an earlier search, whose start and end times and max reference key decide which
     * extra gap and reference-key queries searchDates runs.
	 */
    protected LogSearchResults cacheResults = null;

    /**
     * Together with maxDataRef, maxDataRefDocId and maxDataRefSegmentId, these bounds are filled
     * from cached results during a partial cache match; they are cleared at the start of each
     * per-log search so bounds from one log never carry over to the next.
	 * The min and max references are snapshotted before the retry loop and restored after every
	 * failed attempt, so each retry sees the same bounds as the first.
     * Together with maxDataRef, narrows the segments a date search visits in
     * updateCollectorSegmentsToUse, and supplies the keys copied into LogSearchResults.
	 * Bounds used in date collection: a document whose last ref is at or before maxDataRef is
	 * dropped unless it starts before minDataRef, and null leaves that side unbounded.
	 * Earliest and latest store references seen by a date search; updateDateSearchDataRefs widens
	 * them with each segment's bounds.
     */
    protected StoreDataReference minDataRef = null;

    protected StoreDataReference maxDataRef = null;

    /**
     * -1 means no max reference document; searchDates resets it to -1 after each main date query.
	 * Set by a reference-key collector to the global doc id and segment of its hit. Later date
	 * collection in that same segment skips lower doc ids; a recorded id of 0 never acts as a
	 * bound, because the check needs a value above zero.
	 * Doc id and segment id of the child that supplied maxDataRef; -1 and null when no child beat
	 * the previous maximum in the last update.
     */
    protected int maxDataRefDocId = -1;

    protected String maxDataRefSegmentId = null;

    /**
	 * True only while more attempts remain, provided CHECK_FOR_IO_FAILURE is on and at least two
	 * attempts are configured; the last attempt clears it unless the query is a global cache
	 * search and CACHE_RETURN_ON_IO_FAILURE is on.
	 */
// Copied onto every multi-segment hit collector this class creates.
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
    /**
     * When set, a file that no longer exists at its indexed path is looked up
     * in the current locations of the log.
     */
    public static final boolean USE_ACUTAL_LBM_PATH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.useActualLbmPath", false);


    /**
     * Holds a regular expression text; the static block compiles it in lower case into
     * EXCEPTIONS_PATTERN, and when it is null or empty the pattern stays null.
     */
    public static final String EXCEPTIONS_FOR_SEARCHER_REOPEN = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.exceptionsForSearcherReopen", null);
    /**
 * Lists at or below this size are never trimmed, and a negative value turns trimming off entirely.
 */
    public static final int DOC_SCORES_LIMIT_MIN_CHECK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.minCheck",1000);
    /**
	 * Read once when the class loads and defaults to true. When false, every result build creates
	 * its own eight-field selector instead of the shared selectorUpdateResults.
	 */
    public static final boolean DOC_SCORES_USE_GLOBAL_SELECTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.docscores.useGlobalSelector",true);
    /**
	 * Read once when the class loads; when true, search0 requests a garbage collection before
	 * rethrowing any failure.
	 */
    public static final boolean ERROR_RUN_GC = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runGCOnError", false);

    /**
	 * Matched against the lower-cased message of an I/O failure; a match reopens the log's default
	 * searcher. When it is null, the retry loop neither reopens the searcher nor sleeps between
	 * attempts.
	 */
    public static Pattern EXCEPTIONS_PATTERN = null;

    protected static String EXCEEDS_STR = "*zalmerio_exceeds*";
    /**
 * A search string equal to CANCELED_STR ends a leaf with CANCELED, and one matching ALL_PATTERN
 * selects all records.
 */
    protected static String CANCELED_STR = "*zalmerio_canceled*";
    /**
     * Marker value stored in dsNamesMap for index file names whose data could not be found, so
     * later hits on the same file return null at once.
     */
    protected static String DOES_NOT_EXIST_STR = "*does_not_exist*";
    /**
     * Matches one or more asterisks, such as "*" or "***".
     * Dereferenced by searchDates whenever the date query is non-null, so it must be assigned
     * before such a call.
     */
    protected static Pattern ALL_PATTERN = Pattern.compile("\\*+");
    private static final Pattern isRegExpPattern = Pattern.compile("[^\\\\]?[\\*\\?]");//starting with non-escaped * or ?
    /**
     * Field selector used when loading the cached max-reference document; if it does not include
     * "lastRefKey", the get returns null and the reference-key search always runs.
	 * Field names passed to IndexReader.document so that only those stored fields are loaded. The
	 * collector then reads startDate, endDate, startRefKey and lastRefKey from the loaded
	 * document, and any field that was not loaded comes back as null.
	 * Stored-field name sets that limit which fields a document load returns. selectorDates is
	 * used for the start-date probe and selectorUpdateResults for building results.
     */
    protected static HashSet<String> selectorDates = ZalmerioUtil.newHashSet(new String[]{"startDate", "endDate", "startRefKey", "lastRefKey"});
    protected static HashSet<String> selectorUpdateResults = ZalmerioUtil.newHashSet(new String[]{"path", "fileName", "startRefKey", "lastRefKey", "length", "startTimeLong", "steps", "fileNameVersion"});

    static {
        // Lucene 4 reads no system property for the clause limit; it is set on BooleanQuery.
        BooleanQuery.setMaxClauseCount(MAX_CLAUSE_COUNT);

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
    /**
 * Read from configuration once, when each instance is created.
 */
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
    /**
	 * These settings are read for each new instance, so a configuration change affects only
	 * searchers created afterwards.
     * When true, diagnostics are written at error level, so they appear even when debug logging is
     * off.
	 * Read once per instance; when true, updateCacheResults writes an audit event before rejecting
	 * a cache whose bucket starts before the log's first data ref.
	 */
    protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog", false);
    protected boolean writeExternalToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeExternalToDebugLog", false);
    /**
 * Checked against what a MultiSegmentIndexSearcher reports about its segments to decide whether a
 * leaf gets a SearchTermWrapper.
 */
    protected boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
    protected boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeNullSearch", false);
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
     * When false, createLogSearchResult never adds or merges entries in the compact doc score
     * list.
     */
    protected boolean mergeDocScores = true;

    /**
     * Orders results by start time, earliest first; it compares the long values explicitly instead
     * of subtracting them, because a long difference cast to int could overflow and flip the sign.
	 * Sorts the per-log results when the query groups by logs.
     * Ordering used to sort results before they are merged over time.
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

//the maximum doc scores list size
    private static final int DS_LIMIT_MAX = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.max", 100000);
//the minimum doc scores list size the list is decreased to
    private static final int DS_LIMIT_MIN = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.min", 5000);
//the percentage of the maximum memory that caps the doc scores list size (0 or less to ignore it)
    private static final double DS_LIMIT_MAX_PCT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.maxPercent", -1.0);
//the factor applied to the doc scores list size limit of cached searches (negative to ignore it)
    private static final double DS_LIMIT_CACHED_MAX_PCT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.cached.maxPercent", 0.2);
//the suffix doc scores maximum, used when the suffix percentage is negative
    private static final int DS_LIMIT_SUFFIX_MAX = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.suffix.max", 1000);
//the factor of the doc scores list size limit used as the suffix maximum (negative to ignore it)
    private static final double DS_LIMIT_SUFFIX_MAX_PCT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.suffix.maxPercent", -1.0);
//the factor applied to the suffix maximum of cached searches (negative to ignore it)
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
        // A cancel of a previous call does not leak into this one.
        isCancel = false;
        LogSearchResults results = new LogSearchResults();

        try {
            if (searchQuery instanceof LogSearchQuery) {
                lsq = (LogSearchQuery) searchQuery;
                updateCal();
                // Data sources are loaded unless the query's search mode is
                // SEARCH_MODE_NO_DATA_SOURCES; the flag is passed to every per-log search.
                boolean loadDataSource = lsq.getSearchMode() != SearchQuery.SEARCH_MODE_NO_DATA_SOURCES;
                String[] lbmsIds = lsq.getLbmsIds();
                // A cancel stops the loop early, and the results merged so far are still returned.
                for (int j = 0; !isCancel && j < lbmsIds.length; j++) {
                    // each log gets the collector, date results and file-name mapper of its own index
                    dateSearchResults = null;
                    collector = null;
                    fileNamesMapper = null;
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

        // Only TERM_TYPE_SEARCH_ENGINE, outside gadget searches, is gated by shouldPerformSearch; a
        // null return tells search(SearchQuery) to skip this log.
        int searchTermType = lsq.getSearchTerm().getTermType();
        boolean searchEngineSearch = searchTermType == SearchTerm.TERM_TYPE_SEARCH_ENGINE;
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
        this.lds = null;
        lmdsm = null;
        // For gadget searches, the cached results kept above are returned when the search itself
        // produced nothing.
        if ((result == null) && (cacheResults != null) && lsq.isGadgetSearch()) {
            return cacheResults;
        }
        return result;

    }
	
	/**
	 * Outcome of one index query. search0 turns FAILED into an error result, and turns every other
	 * status except OK into a null return.
 * Outcome of one search step: a status code, the matching document set and, for finished leaf
 * searches, their doc scores and search state. CONTINUE marks a date-only term whose empty set the
 * parent skips, and TOO_MANY_CLAUSES is also used when a child fails or no child adds results.
	 */
// Pairs one of the status codes below with the hit set and, optionally, document scores and
// the state needed to resume a search.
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
 * Carries three index timestamps, passed unchanged to searchDates and to the hit collector.
     * Holds three index timestamps that searchDates passes on to the hit collector.
	 * Groups three index timestamps that are handed to each collector.
	 * Three timestamps passed to each collector at construction; the fields are read directly and
	 * have no accessors.
	 */
// Three index timestamps handed to hit collectors together.
	protected static class IndexInfo {
		long indexDate; //when index is valid for
		long indexCreated; //when index was created
		long lastIndexed; //last time index was updated with new records
		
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
				// TERM_TYPE_SEARCH_ENGINE is a native search engine query
				boolean searchEngineSearch = searchTermType == SearchTerm.TERM_TYPE_SEARCH_ENGINE;
				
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
							
							return dsComparator.compare(lsr1.getStartRef(), lsr2.getStartRef());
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


/**
 * Builds the mapper on the first call and returns the same instance afterwards; synchronized so
 * concurrent first calls build only one. When lds is null and ALLOW_NULL_VERSION_FILE_NAMES_MAPPER
 * is true, nothing is built and null is returned, so every later call tries again.
 */
protected synchronized VersionFileNamesMapper getFileNamesMapper()
{
	if (fileNamesMapper!=null)
		return fileNamesMapper;
	
	if (lds!=null)
	{
		fileNamesMapper=new VersionFileNamesMapper(indexDir);
	}
	else if (!ALLOW_NULL_VERSION_FILE_NAMES_MAPPER)
		fileNamesMapper=new VersionFileNamesMapper(indexDir,true,false);
		
	return fileNamesMapper;
}
/**
 * Trims scores in place once its size passes DOC_SCORES_LIMIT_MIN_CHECK. The cap is DS_LIMIT_MAX,
 * lowered to a percent of the max heap bytes, scaled for cached searches and raised to at least
 * DS_LIMIT_MIN. E.g. cap 200000 with 1 percent of a 1,000,000,000 byte heap (10,000,000, no
 * change), cached factor 0.5 gives 100000; suffix factor 0.1 gives 10000 and cached suffix factor
 * 0.5 gives 5000, so a 150000 entry list is cut with (100000, 5000).
 */
protected void decreaseDocScoresList(DocScores scores,boolean cached)
{
	if (DOC_SCORES_LIMIT_MIN_CHECK<0 || scores==null || scores.getDocScoresSize()<=DOC_SCORES_LIMIT_MIN_CHECK) return; //first make sure we need to do the check since decreasing the docScores array is expensive
	int maxValues=DS_LIMIT_MAX;
	int minValues=DS_LIMIT_MIN;
	double maxValuesPercent=DS_LIMIT_MAX_PCT;
	if (maxValuesPercent>0) //if percentage is bigger than 0
	{
		int tmpMax=(int)(Runtime.getRuntime().maxMemory()*maxValuesPercent)/100;
		if (tmpMax<maxValues) maxValues=tmpMax;
	}
	if (maxValues<=0) return; //if the result is 0 or less than it means we shall not limit it
	// A cached factor of 0 yields a cap of 0 and the method returns without trimming, while a
	// negative factor leaves the cap as it is.
	if (cached)
	{
		double maxValuesPercentCached=DS_LIMIT_CACHED_MAX_PCT;
		if (maxValuesPercentCached>=0)
		{
			maxValues=(int)(maxValues*maxValuesPercentCached);
			if (maxValues<=0) return; //if the result is 0 or less than it means we shall not limit it
		}
	}
	// The floor is applied after the cached scaling, so DS_LIMIT_MIN holds for cached searches
	// too.
	if (maxValues<minValues) maxValues=minValues;
	
	//now we need to check for the suffix values
	int suffixMaxValues=DS_LIMIT_SUFFIX_MAX;
	double suffixMaxValuesPercent=DS_LIMIT_SUFFIX_MAX_PCT;
	// A non-negative suffix factor replaces DS_LIMIT_SUFFIX_MAX with a fraction of the final cap,
	// so the suffix limit follows the heap and cache adjustments above.
	if (suffixMaxValuesPercent>=0)
	{
		suffixMaxValues=(int)(maxValues*suffixMaxValuesPercent);
	}
	if (cached && suffixMaxValues>0)
	{
		double maxValuesPercentSuffixCached=DS_LIMIT_SUFFIX_CACHED_MAX_PCT;
		if (maxValuesPercentSuffixCached>=0)
		{
			suffixMaxValues=(int)(suffixMaxValues*maxValuesPercentSuffixCached);
		}	
	}
	
	//now we need to check if the current doc scores is bigger than max values to change it
	if (scores.getDocScoresSize()>maxValues)
	{
		int sizeBefore=scores.getDocScoresSize();
		scores.decreaseDocScoresList(maxValues,suffixMaxValues);
		int sizeAfter=scores.getDocScoresSize();
		// Logged only when the query targets exactly one log, so the single id in the message
		// identifies it.
		if (lsq!=null && lsq.getLbmsIds()!=null && lsq.getLbmsIds().length==1)
		{
			log.warn("decrease Doc scores list for log " + lsq.getLbmsIds()[0] + " and query " + lsq.getSearchString() + " started with " + sizeBefore + " and finished with " + sizeAfter );
		}
	}
}
/**
 * Returns the documents matching searchTerm in this log's index, or null when a leaf is marked
 * ignored (OP_IGNORE) or the collector cannot update its result set; a parent that gets null
 * returns null at once. orgSearchTerm is the matching node of a parallel term tree, passed down
 * child by child and used only to build a SearchTermWrapper. With searchEngineSearch set, child
 * sets are always united whatever the operator.
 */
protected ResultWrapper search(SearchTerm searchTerm, IndexSearcherWrapper searcher,IndexInfo indexInfo, 
	String searchPath,boolean searchEngineSearch,LinearBrowsingManager lbm, LinearDataSource ds,SearchTerm orgSearchTerm) throws Exception
{

	//hold the results	
	Set resultSet=new HashSet();
	SearchState searchState=null;
	//hold the search score for each doc (used later for sorting)
	DocScores docScores=new DocScores(lbm.getId());;
	// In a parsing search, AND intersects the child sets and any other value unites them.
	int cop=searchTerm.getChildrenOperator();
	//first check to see if the search term holds other search terms (children) or it by itself holds the query
	int resultStatus=ResultWrapper.OK;
	if (searchTerm.hasChildren())
	{
		//the original search terms are matched to the children by position
		SearchTerm orgSt=null;
		SearchTerm[] searchTerms=searchTerm.getChildren();
		SearchTerm[] orgSearchTerms=orgSearchTerm!=null ? orgSearchTerm.getChildren() : null;
		// Stays false until a child's set is merged, so the first merged set seeds the
		// intersection instead of being intersected with the empty start set.
		boolean hasResults=false;
		for (int i=0;i<searchTerms.length;i++)
		{
			if (isCancel) return new ResultWrapper(ResultWrapper.CANCELED,resultSet);
			//for each child search term make a recursive call
			SearchTerm st=searchTerms[i];
			// Both lengths are fixed for the whole loop, so either every child gets its positional
			// counterpart or every child gets null.
			if (orgSearchTerms!=null && orgSearchTerms.length==searchTerms.length)
				orgSt=orgSearchTerms[i];
			
			ResultWrapper rw=search(st,searcher,indexInfo,searchPath,searchEngineSearch,lbm,ds, orgSt);
			if (rw==null)
			{
				return null;
			}
			else if (rw.status==ResultWrapper.CONTINUE)
			{
				// A date-only child has already stored dateSearchResults on the instance, so only
				// the siblings after it are narrowed by it; its empty set is not merged.
				continue;
			}
			Set cSet=rw.results;
			DocScores cDocScores=rw.docScores;
			// The state of the last merged child wins, overwriting the earlier children's states.
			searchState=rw.searchState;
			if (isCancel) return new ResultWrapper(ResultWrapper.CANCELED,resultSet);
			
			
			//adding the results to our result set (using AND/OR logic in case of log parsing. 
			//in case of search engine cache search the Operator don't have any meaning and will follow the OR logic)
			if (!searchEngineSearch) 
			{
				//an ignored or failed child term is skipped for AND, otherwise the whole search fails
				if (st.getOpType()==SearchTerm.OP_IGNORE || rw.status!=ResultWrapper.OK)
				{
					// E.g. a child that fails to parse returns FAILED: under AND it is
					// skipped, under any other operator the whole search ends with
					// TOO_MANY_CLAUSES.
					if (cop==SearchTerm.AND)
						continue;
					return new ResultWrapper(ResultWrapper.TOO_MANY_CLAUSES,resultSet);
				}
			}
			else
			{
				if (st.getTermType()==SearchTerm.TERM_TYPE_UNDEFINED)
				{
					return new ResultWrapper(ResultWrapper.QUERY_NOT_SUPPORTED,resultSet); //in search engine search if the child term has undefined type, we cannot parse it to the search engine
					
				}
			}
			//if it is the first search term to run (which means nothing found currently) we need to imply all results on it
			if (cop==SearchTerm.AND && hasResults)
			{
				if (!searchEngineSearch) //only in parsing search we retain
					resultSet.retainAll(cSet); //take only that are in both results
				else
					resultSet.addAll(cSet);
			}
			else
			{
				resultSet.addAll(cSet);
				// Scores are merged only on this path, so under AND the second and later
				// children narrow the set but add no scores.
				docScores.addDocScores(cDocScores);
				hasResults=true;
			}	
			//once we found there is no match we can skip the rest
			if (cop==SearchTerm.AND && resultSet.isEmpty())
				return new ResultWrapper(ResultWrapper.OK,resultSet);
		}
		// Reached when every child was date-only or a skipped failure, e.g. a date child plus one
		// unparsable child under AND.
		if (!hasResults && searchTerms.length>0)
			resultStatus=ResultWrapper.TOO_MANY_CLAUSES;
	}
	else
	{
		
		//search the value in the index
		String searchTermText=SearchTermConverter.getFormattedTerm(searchTerm);
		SearchTerm luceneSearchTerm=searchTerm;
		//in case we got marked to ignore this search term we will ignore it
		if (luceneSearchTerm.getOpType()==SearchTerm.OP_IGNORE) return null;
		int[] columns=luceneSearchTerm.getColumns();
		boolean isNot=luceneSearchTerm.isNot();
		String searchString=searchTermText;
		boolean exactMatch=luceneSearchTerm.isExactMatch();
		int opType=luceneSearchTerm.getOpType();
		boolean isBoolean=luceneSearchTerm.isBoolean();
		
		Query q=null;
		//first check if there is a date search (this is without children search term
		//meaning - no search string - just a date search
		if (luceneSearchTerm.getStringType()==SearchTerm.STRING_TYPE_DATE)
		{
			// The date results stay on the instance, so every later leaf searched by this instance
			// uses them, not only the siblings.
			dateSearchResults=searchDates(searcher, luceneSearchTerm, indexInfo , searchEngineSearch,lbm,ds);
			return new ResultWrapper(ResultWrapper.CONTINUE,resultSet); //return empty result set and it will be ignored in the checks
		}
		// An empty date result means no record is in range, so every later text leaf returns an
		// empty set without touching the index.
		if (dateSearchResults!=null && dateSearchResults.isEmpty()) return new ResultWrapper(ResultWrapper.OK,new HashSet());
		
		
		if (searchString!=null && searchString.equals(CANCELED_STR)) //the search term marks a canceled search
			return new ResultWrapper(ResultWrapper.CANCELED,resultSet);
		if (searchString==null || searchString.length()==0) //if the search term is not well formatted for any reason we will return with no results
			return new ResultWrapper(ResultWrapper.OK,resultSet);
		
		
		SearchTermWrapper searchTermWrapper=null;
		try 
		{
			//the type of all * - it is either regular or normalized
			Matcher m=searchString!=null ? ALL_PATTERN.matcher(searchString) : null;
			// A string matching ALL_PATTERN skips the parser and selects every record through
			// AllRecordsQuery.
			boolean isAll=m!=null ? m.matches() : false;
			if (isAll)
			{
				q=new AllRecordsQuery();
			}
			else
			{
				//we need to match the analyzer with the one used to construct the index 
				DefaultSearcherHelper.QueryWrapper queryWrapper=null;
				QueryParser qp=new QueryParser(Version.LUCENE_40,"contents",new WhitespaceAnalyzer(Version.LUCENE_40));
				// The parsed query stays in use when no branch below returns a wrapper, e.g. for
				// query types not listed there.
				q=qp.parse(searchString);
				if (SearchTerm.isNumericalOpType(opType) && !isBoolean && !isNot) //if the query is a boolean query we will not run the numerical to keep the bool search behavior
				{
					queryWrapper=DefaultSearcherHelper.createNumericalQuery("contents", searchString, opType,lbm.getRecordMask(),columns,isNot,exactMatch,dateSearchResults);
				}
				else
				{	
					if (q instanceof TermQuery)
					{
						queryWrapper=DefaultSearcherHelper.createRecordQueryFromTermQuery((TermQuery)q, lbm.getRecordMask(), columns,isNot, exactMatch,dateSearchResults,true);
					}
					else if (q instanceof BooleanQuery)
					{
						// Boolean and phrase queries get false where term, prefix and wildcard
						// queries get isNot.
						queryWrapper=DefaultSearcherHelper.createBooleanRecordQuery((BooleanQuery)q, lbm.getRecordMask(), columns, false, exactMatch,dateSearchResults);
					}
					else if ((Object)q instanceof PrefixQuery)
					{
						queryWrapper=DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery((PrefixQuery)(Object)q, lbm.getRecordMask(), columns, isNot,dateSearchResults);
					}
					else if ((Object)q instanceof WildcardQuery)
					{
						queryWrapper=DefaultSearcherHelper.createWildcardRecordQueryFromWildcardQuery((WildcardQuery)(Object)q, lbm.getRecordMask(), columns, isNot,dateSearchResults);
					}	
					else if ((Object)q instanceof PhraseQuery)
					{
						queryWrapper=DefaultSearcherHelper.createRecordPhraseQueryFromPhraseQuery((PhraseQuery)(Object)q, lbm.getRecordMask(), columns, false, exactMatch,dateSearchResults);
					}
				}
				if (queryWrapper!=null)
				{
					q=queryWrapper.getQuery();
				}
				
				// A wrapper is built only when the searcher reports split IP token segments while
				// splitIpTokens is off, or non-optimized null search segments while
				// optimizeNullSearch is on; it carries the original term and the current date
				// results.
				if (orgSearchTerm!=null && (!splitIpTokens || optimizeNullSearch) && searcher instanceof MultiSegmentIndexSearcher)
				{
					MultiSegmentIndexSearcher multiSegmentIndexSearcher=(MultiSegmentIndexSearcher)searcher;
					if ((!splitIpTokens && multiSegmentIndexSearcher.hasSplitIpTokensSegments()) || (optimizeNullSearch && multiSegmentIndexSearcher.hasNonOptimizedNullSearchSegments())) 
					{
						searchTermWrapper=new SearchTermWrapper(orgSearchTerm,dateSearchResults);				
					}

				}				
			}

		}
		catch(Exception e)
		{
			// Any parse or query building error is logged and reported as FAILED, which a parent
			// with AND skips.
			log.error("Failed to parse search query " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ")",e);
			return new ResultWrapper(ResultWrapper.FAILED,resultSet);
		}
		LogSearchResourceConsumptionInfo info=getResourceConsumptionInfo();
		
		
		int numberOfDocsPerSearchThread=-1;
		int minNumberOfDocumentsForMultiThreadedSearch=info!=null ? info.getMinNumberOfDocumentsForMultiThreadedSearch() : -1;
		
		// With no date results totalDocs is -1, and with no consumption info the threshold is -1
		// too, so the comparison below is false.
		int totalDocs=dateSearchResults!=null ? dateSearchResults.totalNumberOfDocs : -1;
		boolean hasMinDocsForMultiThreadedSearch=totalDocs>minNumberOfDocumentsForMultiThreadedSearch;
		
		int minDocsPerThreads=lsq.getMinNumberOfDocumentsForSearchThread();
		
		
		//in case there were no date search yet and the search should be split to threads 
		//we will run a date search over all the times to split the search over its results
		if (dateSearchResults==null && numberOfDocsPerSearchThread>0 && RUN_DATE_SEARCH_ON_ALL_TIME)
		{
			
			SearchTerm allDateSearchTerm=DefaultSearcherHelper.createAllDateSearchTerm();
			dateSearchResults=searchDates(searcher, allDateSearchTerm, indexInfo , searchEngineSearch,lbm,ds);
			if (dateSearchResults!=null && dateSearchResults.isEmpty()) return new ResultWrapper(ResultWrapper.OK,new HashSet());
		}
		
		
		//now we want to split the query into multi threaded if set on relevant configurations
		DateSearchResults[] splitDsrs=(numberOfDocsPerSearchThread>0 && hasMinDocsForMultiThreadedSearch) ? DateSearchResults.splitDateSearchResults(dateSearchResults, numberOfDocsPerSearchThread,minDocsPerThreads) : null;
		// The first leaf's collector is built around this leaf's resultSet; later leaves reuse it
		// after setUpdateDocIdsSet(false) and resetForReuse.
		if (collector==null)
		{
			collector=getDefaultHitCollector(resultSet,searcher,indexInfo, lbm, searchEngineSearch,ds,luceneSearchTerm.getTermType(), searchString, isNot);
		}
		else
		{
			collector.setUpdateDocIdsSet(false);
			collector.resetForReuse();
			// the leaf may be negated where the one that made the collector was not
			collector.setNot(isNot);
		}
		// Called for every leaf, with null when no wrapper was built above.
		collector.setSearchTermWrapper(searchTermWrapper);
		// Written at error level and only when searchEngineCache.writeToDebugLog is true.
		if (writeToDebugLog)
			log.error("Before updating segments for "  + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") = " + collector.getSegmentsToUse());
			
		boolean usingRefs = false;
		if (searcher instanceof MultiSegmentIndexSearcher)
		{
			DataReference minRef=lsq.getMinRefByLog(lbm.getId());
			DataReference maxRef=lsq.getMaxRefByLog(lbm.getId());
			MultiSegmentIndexSearcher multiSearcher=(MultiSegmentIndexSearcher)searcher;
			// When neither query bound is a store file reference, segments can only be narrowed by
			// the cached search's own bounds; otherwise the query bounds select segments directly
			// in the else branch.
			if (!(minRef instanceof StoreFileDataReference) && !(maxRef instanceof StoreFileDataReference))
			{
				//limit the search based on the cache refs and filter out segments that were already searched by the cached search
				if (cacheResults!=null)
				{
					usingRefs=true;
					// Each cache bound falls back to the query's bound when its key is missing or
					// yields no reference.
					DataReference cacheMinRef=minRef, cacheMaxRef=maxRef;

					
					String cacheMaxRefKey=cacheResults.getMaxRefKey();
					if (cacheMaxRefKey!=null)
					{
						StoreDataReference tmpCacheMaxRef=(StoreDataReference)StoreDataReference.createInstanceFromKey(cacheMaxRefKey);
						if (tmpCacheMaxRef!=null)
							cacheMaxRef=tmpCacheMaxRef;
					}
					String cacheMinRefKey=cacheResults.getMinRefKey();
					if (cacheMinRefKey!=null)
					{
						StoreDataReference tmpCacheMinRef=(StoreDataReference)StoreDataReference.createInstanceFromKey(cacheMinRefKey);
						if (tmpCacheMinRef!=null)
							cacheMinRef=tmpCacheMinRef;
					}
					
					
					//now we will intersect the cache segments with the current ref range segments
					HashSet segmentsToUse=collector.getSegmentsToUse();
					// Segments from the cache min bound are taken only when the cached search
					// started after this query; segments from a store file cache max bound are
					// then united with them.
					HashSet segmentsToUseByReference=null;
					//if cacheMinRef is a store file reference we need to intersect to determine the segments we will use
					if (cacheMinRef instanceof StoreFileDataReference && cacheResults.getStartTime()>lsq.getStartTime())
						segmentsToUseByReference=multiSearcher.getSegmentsToUseByReference(null, (StoreFileDataReference)cacheMinRef);
					if (cacheMaxRef instanceof StoreFileDataReference)
					{
						HashSet segmentsToUseByMaxReference=multiSearcher.getSegmentsToUseByReference((StoreFileDataReference)cacheMaxRef, null);
						if (segmentsToUseByReference==null)
						{
							segmentsToUseByReference=segmentsToUseByMaxReference;
						}
						else
							segmentsToUseByReference.addAll(segmentsToUseByMaxReference);
					}
					
					//at this stage we have our segments to use by cache so let's intersect it with segments by reference
					if (segmentsToUseByReference!=null)
					{
						// A null collector set is replaced by the reference set outright, while a
						// non-null one keeps only the segments found in both.
						if (segmentsToUse==null)
							segmentsToUse=segmentsToUseByReference;
						else
							segmentsToUse.retainAll(segmentsToUseByReference);
					}
					collector.setSegmentsToUse(segmentsToUse);
				}				
			}
			else
			{
				// Here at least one query bound is a store file reference; both are passed to
				// getSegmentsToUseByReference, and a null answer leaves the collector's segments
				// as they were.
				usingRefs=true;
				HashSet segmentsToUse=collector.getSegmentsToUse();
				HashSet segmentsToUseByReference=multiSearcher.getSegmentsToUseByReference((StoreFileDataReference)minRef, (StoreFileDataReference)maxRef);
				if (segmentsToUseByReference!=null)
				{
					if (segmentsToUse==null)
						segmentsToUse=segmentsToUseByReference;
					else
						segmentsToUse.retainAll(segmentsToUseByReference);
					collector.setSegmentsToUse(segmentsToUse);
					
				}
			}

		}	
		if (writeToDebugLog)
			log.error("After updating segments for "  + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") using refs "  + usingRefs + " = " + collector.getSegmentsToUse());
		
		//if we got more than 1 we will run it in parallel
		if (splitDsrs!=null && splitDsrs.length>1)
		{
			runMultiThreadedSearch(searcher, q, splitDsrs, collector, searchString, lbm.getId(), lbm.getName());
			
		}
		//if we cannot split into multiple we will run on 1 thread the search
		else
		{
			long start=System.currentTimeMillis();
			searcher.search(q, collector,true);
			long end=System.currentTimeMillis();
			if (log.isDebugEnabled()) log.debug("Time to run 1 thread for query " + searchString + " in log " + lbm.getName() + ": " + (end-start));
		}
		// Read after the search so it holds the state of this leaf's run.
		searchState=collector.searchState;
		
		if (isNot) 
		{
			//in the case of not we will get the complementary result set (includes all result sets but those that we found - then create a result set of those)
			if(!collector.updateComplementaryResultSet())
			{
				String errMsg=collector.message;
				if (log.isDebugEnabled())
				{
					if (errMsg==null || errMsg.length()==0) errMsg="too many search terms found (" + collector.getResultSetSize() + ") for search term " + luceneSearchTerm; 
					log.debug(errMsg);
				}
				return null;
			}
			// the collector may have been made by an earlier leaf (a date search) with its own set
			resultSet=collector.resultSet;
		}
		else 
		{
			if(!collector.updateResultSet())
			{
				String errMsg=collector.message;
				if (log.isDebugEnabled())
				{
					if (errMsg==null || errMsg.length()==0) errMsg="too many search terms found (" + collector.getResultSetSize() + ") for search term " + luceneSearchTerm; 
					log.debug(errMsg);
				}
				return null;
			}
			resultSet=collector.resultSet;
			if (lsq.isKeepDocScoresList() && collector.results!=null && collector.results.size()>0 && (LIMIT_RECORDS_TO_SEARCH_RESULTS || (searchString!=null && !searchString.equals("*")))) //an all records search keeps no doc scores unless records are limited to the search results
			{
				// Replaces the empty scores with scores built from this leaf's collector results.
				docScores=new DocScores(lbm.getId(),collector.results);
			}	
		}
		
	}
	return new ResultWrapper(resultStatus,resultSet,docScores,searchState);
}
/**
 * Pairs the original search term with the date results current when it was built, and reaches the
 * hit collector through setSearchTermWrapper.
	 * Pairs a search term with the date search results gathered for it so the two travel together;
	 * both fields can be replaced through the setters.
	 * Pairs a search term with the date results that every record query built from it receives;
	 * getUpdatedQuery reads both fields directly.
 */public static class SearchTermWrapper
{
	protected SearchTerm searchTerm;
	protected DateSearchResults dateSearchResults;
	public SearchTermWrapper(SearchTerm searchTerm,DateSearchResults dateSearchResults)
	{
		this.searchTerm=searchTerm;
		this.dateSearchResults=dateSearchResults;
	}
	public SearchTerm getSearchTerm() {
		return searchTerm;
	}
	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm = searchTerm;
	}
	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}
	}
    
    protected void runMultiThreadedSearch(IndexSearcherWrapper searcher, Query query, 
            DateSearchResults[] results, DefaultHitCollector collector,
            String searchString, String lbmId, String lbmName) 
            throws IOException{

        // The number of split queries sets the number of threads, one collector clone per query.
        Query[] queries = DefaultSearcherHelper.splitQuery(query, results);
                
        long start = System.currentTimeMillis();
        SearcherThread[] threads = new SearcherThread[queries.length];
        DefaultHitCollector[] dhcs = new DefaultHitCollector[queries.length];
        for(int i=0;i<queries.length;i++){
            // Each thread writes to its own clone, so threads never share a collector; the clones
            // are merged into the original only after every thread has finished.
            dhcs[i] = (DefaultHitCollector)collector.clone();
            threads[i] = new SearcherThread(searcher, queries[i], dhcs[i], lbmId, lbmName);
            threads[i].start();
        }

        String errorMessage = null;
        // All threads are joined before any error is acted on; if several fail, only the last
        // collector's message is kept.
        for(int i=0;i<threads.length;i++){
            try {
     
                threads[i].join();

                if(dhcs[i].hasError()){
                    errorMessage = dhcs[i].getMessage();
                }
            } catch(InterruptedException e) {
                // An interrupted join is only logged, so that thread's collector is still merged
                // below.
                log.error( "Failed to join" , e);
            }
        }
        
        // Throwing before merge leaves the caller's collector without any of the partial results.
        if(errorMessage != null){
            throw new IOException(errorMessage);
        }
        
        collector.merge(dhcs);
        
        long end = System.currentTimeMillis();
        if(log.isDebugEnabled()){
            log.debug("Time to run " + queries.length + " threads for query " + searchString + " in log " + lbmName + ": " + (end-start));
        }
        
    }

    protected void runMultiThreadedSegmentSearch(SegmentIndexSearcher[] searchers, Query query, 
            DefaultHitCollector collector,
            String searchString, String lbmId, String lbmName) 
            throws IOException{
        
        long start = System.currentTimeMillis();
        
        // The collector must be a MultiSegmentDefaultHitCollector, or this cast throws
        // ClassCastException; each segment then gets the collector registered under its segment
        // id.
        MultiSegmentDefaultHitCollector multiSegmentCollector = (MultiSegmentDefaultHitCollector)collector;
        
        SearcherThread[] threads = new SearcherThread[searchers.length];
        DefaultHitCollector[] dhcs = new DefaultHitCollector[searchers.length];
        for(int i=0;i<searchers.length;i++){
            dhcs[i] = multiSegmentCollector.getDefaultHitCollector(searchers[i].getSegmentId());
            // Unlike runMultiThreadedSearch, every thread runs the same query, and the work is
            // split by segment rather than by query.
            threads[i] = new SearcherThread(searchers[i], query, dhcs[i], lbmId, lbmName);
            threads[i].start();
        }

        String errorMessage = null;
        for(int i=0;i<threads.length;i++){
            try {
     
                threads[i].join();

                if(dhcs[i].hasError()){
                    errorMessage = dhcs[i].getMessage();
                }

            } catch(InterruptedException e) {
                log.error( "Failed to join" , e);
            }
        }
        
        if(errorMessage != null){
            throw new IOException(errorMessage);
        }
        
        collector.merge(dhcs);
        
        long end = System.currentTimeMillis();
        if(log.isDebugEnabled()){
            log.debug("Time to run " + searchers.length + " threads for query " + searchString + " in log " + lbmName + ": " + (end-start));
        }
        
    }

    /**
     * Runs one search into its own collector and never lets a failure leave run(). Only
     * IOException and AlreadyClosedException are recorded, and only when the collector asks for
     * it. Any other Throwable is just logged, so the joining method merges that collector as if it
     * had succeeded.
     */
    class SearcherThread extends Thread{
        IndexSearcherWrapper searcher;
        Query query;
        DefaultHitCollector collector;
        String lbmId;
        String lbmName;

        public SearcherThread(IndexSearcherWrapper searcher, Query query, DefaultHitCollector collector, String lbmId, String lbmName){
            this.searcher = searcher;
            this.query = query;
            this.collector = collector;
            this.lbmId = lbmId;
            this.lbmName = lbmName;
        }

        @Override
        public void run(){
            updateCal();
            try{
                searcher.search(query, collector, true);
            }  
            catch(Throwable e){
                log.error( "Error creating log search result for query " + query + " on log " + lbmName + " (" + lbmId + ")" , e);
                if((e instanceof IOException) || (e instanceof AlreadyClosedException)){
                    if(collector.isUpdateErrorOnIOFailure()){
                        collector.updateError(e.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * True only for an SshMediaMultiFilesDataSource during a search-engine search.
     */
    public static boolean allowNullDs(boolean searchEngineSearch, LinearDataSource lds){
        return (lds instanceof SshMediaMultiFilesDataSource) && searchEngineSearch; 
    }

    protected DateSearchResults searchDates(IndexSearcherWrapper searcher, SearchTerm luceneSearchTerm, IndexInfo indexInfo, 
            boolean searchEngineSearch, LinearBrowsingManager lbm, LinearDataSource ds) throws Exception{
        long start = System.currentTimeMillis();

        Set resultSet = new HashSet();
        
        long indexStartDate = -1;
        long indexEndDate = -1;
        // The default field is "startDate", so a bare range such as "[100 TO 200]" is applied to
        // startDate.
        QueryParser parser = new QueryParser(Version.LUCENE_40,  "startDate", analyzer);
        // Only a multi-segment searcher supplies an index time range; otherwise -1 and -1 are
        // passed on to build the query wrapper.
        if(searcher instanceof MultiSegmentIndexSearcher){
            MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher)searcher;
            
            long[] indexTimeRange = multiSearcher.getIndexTimeRange();
            
            if(indexTimeRange != null && indexTimeRange.length == 2){
                indexStartDate = indexTimeRange[0];
                indexEndDate = indexTimeRange[1];
            }
            
        }
        
        DateSearchQueryWrapper dateSearchQueryWrapper = DefaultSearcherHelper.getDataSearchQueryWrapper(luceneSearchTerm, 
                indexStartDate, indexEndDate);
        
        // An invalid date query gives empty results, while non-IO failures in the try below give
        // null, so callers must tell the two apart.
        if(dateSearchQueryWrapper.isError()){
            return new DateSearchResults();
        }
        
        String searchString = dateSearchQueryWrapper.getDateSearchQuery();
        // When the date part matches ALL_PATTERN, the time-range clause replaces it instead of
        // being ANDed on.
        boolean isAll = searchString != null && ALL_PATTERN.matcher(searchString).matches();
        String timeRangeSearchString = dateSearchQueryWrapper.getTimeRangeSearchQuery();
        
        ScorerTimeRangeFilter scorerTimeRangeFilter = dateSearchQueryWrapper.getScorerTimeRangeFilter();
                
        // Keeps the pure date part, because DATE_FILTER_PATTERN must match it whole; with date
        // "[100 TO 200]" and time range T, searchString becomes "[100 TO 200] AND T" while this
        // stays "[100 TO 200]".
        String dateSearchString = searchString;
                
        if(timeRangeSearchString != null && timeRangeSearchString.length() > 0){
            if(isAll){
                searchString = timeRangeSearchString;
            }
            else{
                searchString += " AND " + timeRangeSearchString;
            }
        }
        
        String lowerTermStr = null;
        String upperTermStr = null;
        
        String marginalSearchString = null;
        
        String minSearchString = null;
        String maxSearchString = null;
        
        Matcher m = DATE_FILTER_PATTERN.matcher(dateSearchString);

        TermRangeQuery constantScoreQuery = null;
        
        String refKeySearchString = null;
        
        boolean useForMarginal = false;
        // Block widening, cache gaps, reference-key lookup and border searches apply only to a
        // plain bracketed range; any other date query runs unchanged.
        if(m.matches()){

            lowerTermStr = m.group(1);
            upperTermStr = m.group(2);

            long lower = ZalmerioDateTools.stringToTime(lowerTermStr);
            // Aligns each bound to its MAX_BLOCK_TIMESPAN block; lowerEndByStep is one full span
            // past the lower block start, while upperEndByStep subtracts 1 so it is the last
            // millisecond of the upper bound's block.
            long lowerStartByStep = DateUtil.getStartTimeByStep(lower , ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN, cal());
            long lowerEndByStep = lowerStartByStep + 
                    ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;

            long upper = ZalmerioDateTools.stringToTime(upperTermStr);
            long upperStartByStep = DateUtil.getStartTimeByStep(upper , ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN, cal());
            long upperEndByStep = upperStartByStep + ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN - 1;

            if(writeToDebugLog){
                log.error("search dates for log " + lbm.getId() + " ,  , " + lower + " , " + lowerTermStr + " , " + dateSearchString + " , " + 
                        dateSearchQueryWrapper.getDateSearchQuery());
            }
            
            // Works out the parts of the new range that the cached range does not cover; with a
            // cache of 100..300 and a request of 200..400, minSearchString spans 100 to 200 and
            // maxSearchString spans 300 to 400.
            if(cacheResults != null){
                long cacheStartTime = cacheResults.getStartTime();
                
                if(cacheStartTime < lower){
                    String from = ZalmerioDateTools.dateToString(new Date(cacheStartTime), ZalmerioDocument.RESOLUTION);
                    String to = ZalmerioDateTools.dateToString(new Date(lower), ZalmerioDocument.RESOLUTION);
                    
                    minSearchString = "[" + from + " TO " + to + "]";
                }
                
                long cacheEndTime = cacheResults.getEndTime();

                if(cacheEndTime < upper){

                    String from = ZalmerioDateTools.dateToString(new Date(cacheEndTime), ZalmerioDocument.RESOLUTION);
                    String to = ZalmerioDateTools.dateToString(new Date(upper), ZalmerioDocument.RESOLUTION);

                    maxSearchString = "[" + from + " TO " + to + "]";
                }

                // If the cached max document id is now beyond the segment's maxDoc, or that
                // document's lastRefKey no longer equals the cached key, the key is searched
                // directly; if the segment is gone, no key search is made.
                if(cacheResults.getMaxRefDocId() != -1 && cacheResults.getMaxRefKey() != null){

                    String maxRefKey = cacheResults.getMaxRefKey();
                    String maxRefKeySegmentId = cacheResults.getMaxRefSegmentId();
                    
                    Document doc = null;
                    if(searcher instanceof MultiSegmentIndexSearcher){
                        MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher)searcher;
                        
                        SegmentIndexSearcher segmentSearcher = multiSearcher.getIndexSearcher(maxRefKeySegmentId);
                        if(segmentSearcher != null){
                            if(cacheResults.getMaxRefDocId() < segmentSearcher.getIndexReader().maxDoc()){
                                doc = segmentSearcher.getIndexReader().document(cacheResults.getMaxRefDocId(), selectorDates);
                                String lastRefKey = doc.get("lastRefKey");
                                if(lastRefKey == null || !lastRefKey.equals(maxRefKey)){
                                    refKeySearchString = maxRefKey; 
                                }
                            }
                            else{
                                refKeySearchString = maxRefKey;
                            }
                        }
                    }
                    
                }
                
            }
            
            // Widening happens only when lower is not at its block start, or when the upper block
            // ends more than 60000 ms after upper.
            if(lowerStartByStep < lower || upperEndByStep > (upper+ 60000l)){            
                
                String lowerStartTermStr = ZalmerioDateTools.dateToString(new Date(lowerStartByStep), ZalmerioDocument.RESOLUTION);
                String lowerEndTermStr = ZalmerioDateTools.dateToString(new Date(lowerEndByStep), ZalmerioDocument.RESOLUTION);

                // extend the date search to the start of the lower block
                if(lowerStartByStep < lower){
                    // Only the lower bound moves back to its block start; the original upper term
                    // is kept.
                    dateSearchString = "[" + lowerStartTermStr + " TO " + upperTermStr + "]";
                    searchString = dateSearchString;
                    if(timeRangeSearchString != null){
                        searchString += " AND " + timeRangeSearchString;
                    }
                }

                // marginal search over the lower and upper border blocks
                if(lowerStartByStep < upperStartByStep){ 
                    String upperStartTermStr = ZalmerioDateTools.dateToString(new Date(upperStartByStep), ZalmerioDocument.RESOLUTION);

                    if(upperStartByStep < upper){
                        marginalSearchString = "[" + lowerStartTermStr + " TO " + lowerEndTermStr + "] OR [" + upperStartTermStr + " TO " + upperTermStr + "]";
                    }
                    else{
                        useForMarginal = true;
                    }
                }
                else{
                    useForMarginal = true;
                }

            }                
        }
        
        if(writeToDebugLog){
            log.error("search dates for query " + searchString + " , log " + lbm + " , minSearchString = " + minSearchString + " , maxSearchString = " + maxSearchString + " , refKeySearchString = " + refKeySearchString + " , useForMarginal = " + useForMarginal);
        }
        
        // Parsing happens outside the try, so a parse error goes straight to the caller instead of
        // returning null.
        Query query = parser.parse(searchString);
        DateSearchResults dateSearchResults = null;
        
        try{
            // The new collector is stored in the field. It gathers doc ids and gets the original
            // lower term as its minimum date, not the widened block start.
            collector = getDefaultHitCollector(resultSet, searcher, indexInfo, lbm, searchEngineSearch, ds, luceneSearchTerm.getTermType(),
                    searchString, false);
            collector.setUpdateDocIdsSet(true);
            collector.setMinDateStr(lowerTermStr);
            collector.setUpdateMinDocIdForDateSearch(false);
            
            if(searcher instanceof MultiSegmentIndexSearcher){
                MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher)searcher;
                // Segment selection is fixed before the first search so that every later query on
                // this collector is limited to the same segments.
                updateCollectorSegmentsToUse(multiSearcher, collector, searchString);
            }
            
            if(refKeySearchString != null){
                // The flag is cleared right after the key search, so the main query's hits are not
                // treated as reference-key hits.
                collector.setRefKeySearch(true);
                Query refKeyQuery = new TermQuery(new Term("lastRefKey", refKeySearchString));
                searcher.search(refKeyQuery, collector, false);
                collector.setRefKeySearch(false);
            }
            
            searcher.search(query, collector, false);
            
            maxDataRefDocId = -1;

            if(searcher instanceof MultiSegmentIndexSearcher){
                MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher)searcher;
                if(minSearchString != null){
                    // Hits from the gap before the requested range update the minimum doc id, and
                    // the gap after it does not. updateCollectorSegmentsToUse only fills an empty
                    // segment set, so this call has no effect when the first call already set one.
                    collector.setUpdateMinDocIdForDateSearch(true);
                    query = parser.parse(minSearchString);
                    updateCollectorSegmentsToUse(multiSearcher, collector, dateSearchString);
                    searcher.search(query, collector, false);
                }
                if(maxSearchString != null){
                    collector.setUpdateMinDocIdForDateSearch(false);
                    query = parser.parse(maxSearchString);
                    searcher.search(query, collector, false);
                }
            }
            
            // Converts the collected doc ids into data references; this must run before
            // dateSearchResults is read.
            collector.updateDateSearchDataRefs();
            
            dateSearchResults = collector.dateSearchResults;

            if(dateSearchResults != null){
                // Border blocks are searched only when the main query found something, and their
                // hits are marked as marginal in the same collector; with no border query, the
                // useForMarginal flag is handed to the results instead.
                if(!dateSearchResults.isEmpty() && marginalSearchString != null){

                    collector.setUpdateMarginalDocIdsSet(true);
                    query = parser.parse(marginalSearchString);
                    searcher.search(query, collector, false);
                }
                else if(useForMarginal){
                    dateSearchResults.setUseForMarginal(useForMarginal);
                }

                dateSearchResults.setScorerTimeRangeFilter(scorerTimeRangeFilter);
            }
            
        }
        catch(Exception ioe){
            // Index I/O and closed-index errors are rethrown so the caller sees them; any other
            // failure is logged and turned into a null result.
            if((ioe instanceof IOException) || (ioe instanceof AlreadyClosedException)){
                throw ioe;
            }
            else{
                log.error( "Error creating log search result for date query " + searchString + 
                        " for log " +  lbm.getName() + " (" + lbm.getId() + ")" , ioe);
                return null;
            }
        }
        catch(Throwable e){
            log.error( "Error creating log search result for date query " + searchString + 
                    " for log " +  lbm.getName() + " (" + lbm.getId() + ")" , e);
            return null;
        }

        long end = System.currentTimeMillis();
        if(writeToDebugLog){
            log.error("finished search dates for query " + searchString + " , log " + lbm + " , segmentsToUse = " + collector.getSegmentsToUse());
        }

        return dateSearchResults;
    }

    /**
     * The segments the date query needs are intersected with the segments reachable from the
     * stored references. minDataRef is used only when the cached results start later than the
     * query, meaning earlier data is needed. The searcher must be a MultiSegmentIndexSearcher or
     * the cast fails.
     */
    protected void updateCollectorSegmentsToUse(IndexSearcherWrapper searcher, DefaultHitCollector collector, String searchString){

        MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher)searcher;
        
        HashSet segmentsToUse = multiSearcher.getSegmentsToUseForDateSearch(searchString);

        if(segmentsToUse != null){
            HashSet segmentsToUseByReference = null;

            if(minDataRef instanceof StoreFileDataReference && cacheResults != null
                    && cacheResults.getStartTime() > lsq.getStartTime()){
                segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference(null, (StoreFileDataReference)minDataRef);
            }
            
            // The max reference's segments are unioned with the min reference's, so the
            // intersection below keeps segments reachable from either.
            if(maxDataRef instanceof StoreFileDataReference){
                HashSet segmentsToUseByMaxReference = multiSearcher.getSegmentsToUseByReference((StoreFileDataReference)maxDataRef, null);
                if(segmentsToUseByReference == null){
                    segmentsToUseByReference = segmentsToUseByMaxReference;
                }
                else{
                    segmentsToUseByReference.addAll(segmentsToUseByMaxReference);
                }
            }

            if(segmentsToUseByReference != null){
                if(segmentsToUse == null){
                    segmentsToUse = segmentsToUseByReference;
                }
                else{
                    segmentsToUse.retainAll(segmentsToUseByReference);
                }
            }

            // Only a collector with no segments yet is updated, so the first selection for a
            // collector wins.
            if(collector.getSegmentsToUse() == null || collector.getSegmentsToUse().size() == 0){
                collector.setSegmentsToUse(segmentsToUse);
            }
        }

    }
    
    /**
     * Walks the results in order and folds each one into the last kept result when its start ref
     * is not after that result's end ref, judged by the data source's comparator, adding its
     * matched records' count. With A(1..5), B(4..8) and C(10..12), the output is A(1..8) and C. When
     * over-time results are requested, each result is one time step: only results of the same step
     * are merged, since the steps' references overlap when a log has several files.
     */
    public static List updateList(List list, LinearDataSource ds, boolean getOverTimeResults){

        ArrayList resultList = new ArrayList();
        LogSearchResult logSeachRes = null;
        LogSearchResult lastUseRes = null;

        Comparator dsComp = ds.getDataRefComparator();
        for(int i=0;i<list.size();i++){
            LogSearchResult res = (LogSearchResult)list.get(i);
            if(logSeachRes != null){
                if(getOverTimeResults && logSeachRes.getStartTime() == res.getStartTime() && logSeachRes.getEndTime() == res.getEndTime()){
                    logSeachRes.mergeLogSearchResult(res);
                }
                else if(!getOverTimeResults && dsComp.compare(res.getStartRef(), logSeachRes.getEndRef()) <= 0){
                    logSeachRes.setEndRef(res.getEndRef());
                    // the folded result's matched records count in the kept one
                    if(res.getSearchTermFrequency() > 0){
                        logSeachRes.setSearchTermFrequency(Math.max(logSeachRes.getSearchTermFrequency(), 0) + res.getSearchTermFrequency());
                    }
                }
                else{
                    resultList.add(res);
                    logSeachRes = res;
                }
            }
            else{
                resultList.add(res);
                logSeachRes = res;
            }
            lastUseRes = res;
        }
        
        // For a multi-file source that updates lines, when the last kept result absorbed later
        // ones, the data source is moved through the last absorbed result's start and end refs,
        // and its current ref becomes the kept result's end; a failure is logged and the list is
        // still returned.
        if(ds instanceof MultiFilesDataSource){
            MultiFilesDataSource mds = (MultiFilesDataSource)ds;
            if(mds.isUpdateLines() && logSeachRes != null && logSeachRes != lastUseRes){
                try{
                    if(lastUseRes != null){
                        ds.goToByRef(lastUseRes.getStartRef());
                        ds.goToByRef(lastUseRes.getEndRef());
                    }
                    DataReference dr = ds.getRef();
                    logSeachRes.setEndRef(dr);
                }
                catch(Exception e){
                    log.error( "Failed to update list" , e);
                }
            }
        }
        
        return resultList;
        
    }
    
    /**
     * Saves the reference keys, the max document id and segment, and the query's time range into
     * the results, so a later search can use them as cacheResults; this is skipped when no date
     * search results are present.
     */
    protected void updateLogSearchResults(LogSearchResults logSearchResults){
        
        if(dateSearchResults != null){
            logSearchResults.setMinRefKey(minDataRef != null ? minDataRef.getKey() : null);
            logSearchResults.setMaxRefKey(maxDataRef != null ? maxDataRef.getKey() : null);
            logSearchResults.setMaxRefDocId(maxDataRefDocId);
            logSearchResults.setMaxRefSegmentId(maxDataRefSegmentId);
            logSearchResults.setStartTime(lsq.getStartTime());
            logSearchResults.setEndTime(lsq.getEndTime());
        }
        
    }
    
    protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, XMLElementDataSource ds) 
                      {
        
        // Searches the data source held by the XML element, using the LinearDataSource overload.
        return search(lsq, lbm, ds.getDataSource());
        
    }
    
    protected LogSearchInfo createLogSearchInfo(LogSearchQuery lsq, LinearBrowsingManager lbm,
        LinearDataSource ds, SearcherWrapper searchWrapper){

        LogSearchInfo result = new LogSearchInfo(lbm.getId());

        // End references are computed only when the search block is updated or document scores are
        // kept. File-based references are tried first, then computed ones. If both are null, the
        // info has no end refs.
        if(lsq.isUpdateSearchBlock() || lsq.isKeepDocScoresList()){
        
            DataReference[] maxRefs = DefaultIndexingHelper.getMaxDataRefFromFile(lbm.getId(), ds, searchWrapper);

            if(maxRefs == null){
                maxRefs = DefaultIndexingHelper.getMaxDataRef(lbm, ds);
            }
            
            if(maxRefs != null){ 
                result.setEndRefs(maxRefs);
            }
        }
        
        return result;
    }

    /**
     * Running totals for one log while quickMergeLogSearchResults groups results: the averaged hit
     * score, how many results were averaged, the latest result per source name and the summed term
     * frequency.
     */
// Holds a result together with its running score, a counter, per-data-source results and a
// frequency.
    static class AverageScore {
        LogSearchResult result;
        float currentScore;
        int counter;
        HashMap dataSourceResults;
        float frequency;

        AverageScore(LogSearchResult _result, float _currentScore, int _counter, HashMap _dataSourceResults, float _frequency) {
            currentScore = _currentScore;
            counter = _counter;
            result = _result;
            dataSourceResults = _dataSourceResults;
            frequency = _frequency;
        }
    }

    /**
     * Groups results by log name into one result per log, keeping the latest result per source
     * name as its data sources and the mean of all hit scores as its hit, and the sum of their matched records. The order of the
     * returned list follows HashMap iteration, so callers should not rely on it.
     */
    private List quickMergeLogSearchResults(List list) {
        Iterator it = list.iterator();
        Map map = new HashMap();
        LogSearchResult result = null;
        while (it.hasNext()) {
            result = (LogSearchResult) it.next();
            String sourceName = result.getSourceName();
            String logId = result.getLogId();
            String logName = result.getLogName();
            AverageScore averageScore = (AverageScore) map.get(logName);
            if (averageScore == null) {
                HashMap dsResultsMap = new HashMap();
                dsResultsMap.put(sourceName, result);
                LogSearchResult r = new LogSearchResult(sourceName, result.getStartRef(), result.getEndRef(), logId, logName);
                r.setIndexingDate(result.getIndexingDate());

                averageScore = new AverageScore(r, result.getHit(), 1, dsResultsMap, result.getSearchTermFrequency());
            } else {
                // Running mean: hits 0.8 then 0.4 give (0.8*1+0.4)/2 = 0.6, and a third hit of 0.9
                // gives (0.6*2+0.9)/3 = 0.7.
                averageScore.currentScore = (averageScore.currentScore * averageScore.counter + result.getHit()) / (averageScore.counter + 1);
                averageScore.counter++;
                // A second result from the same source name replaces the earlier one, so only the
                // last is kept as a data source, though every hit still counts towards the
                // average.
                averageScore.dataSourceResults.put(sourceName, result);
                if (result.getSearchTermFrequency() > 0)
                    averageScore.frequency += result.getSearchTermFrequency();
            }
            map.put(logName, averageScore);
        }
        it = map.values().iterator();
        List resultList = new ArrayList();
        while (it.hasNext()) {
            AverageScore as = (AverageScore) it.next();
            Collection dsResults = as.dataSourceResults.values();
            LogSearchResult[] allResults = (LogSearchResult[]) dsResults.toArray(new LogSearchResult[dsResults.size()]);
            // The per-source results are attached only after all input is seen, so each merged
            // result lists every source of its log.
            as.result.setDataSources(allResults);
            as.result.setHit(as.currentScore);
            // the log's result counts the matched records of all its results
            if (as.frequency > 0)
                as.result.setSearchTermFrequency((long) as.frequency);
            resultList.add(as.result);
        }
        return resultList;
    }

    /**
     * Collapses all results into a single result whose identity fields come from the first result
     * after sorting or merging, with each input added as an over-time entry.
     */
    private List mergeLogSearchResults(List list) {
        List resultList = new ArrayList();

        boolean sort = true;
        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();
        // With no query time range but an over-time request, results are sorted first so the
        // helper's time merge sees them in order.
        if ((queryStartTime == -1) && (queryEndTime == -1) && lsq.isGetOverTimeResults()) {
            Collections.sort(list, logSearchResultComparator);
            list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
            sort = false;
        } else if ((queryStartTime > 0) && lsq.isComplex()) {
            if (!lsq.isIndexSummary()) {
                if (DefaultSearcherHelper.mergeStepInComplex()
                        && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.mergeLogSearchResults.merge.mergeOverTimes", true)) {
                    list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
                    sort = false;
                }
            }
        }

        // Sorting is skipped after a time merge, which already leaves the list in the order the
        // merge produced.
        if (sort)
            Collections.sort(list, logSearchResultComparator);

        LogSearchResult result = null;
        LogSearchResult tmp = null;
        for (int i = 0; i < list.size(); i++) {
            tmp = (LogSearchResult) list.get(i);
            // Identity fields are copied from the first entry only; later entries contribute only
            // as over-time entries.
            if (result == null) {
                result = new LogSearchResult();
                result.setLogId(tmp.getLogId());
                result.setLogName(tmp.getLogName());
                result.setHostId(tmp.getHostId());
                result.setHostName(tmp.getHostName());
                result.setSteps(tmp.getSteps());
                result.setIndexingDate(tmp.getIndexingDate());
                result.setSearchTerm(tmp.getSearchTerm());
                result.setSourceDate(tmp.getSourceDate());
                result.setSourceName(tmp.getSourceName());
                result.setSegmentId(tmp.getSegmentId());
            }
            result.addLogSearchResultOverTime(tmp);
        }

        resultList.add(result);
        return resultList;
    }

    /**
     * Splits a string of the form name@refKey or name@refKey@version; for example "app.log@1234@2"
     * gives file name "app.log" (mapped to its name in the last indexing version when a mapper
     * exists), ref key "1234" and version 2, while "app.log@1234" gives version 0 and no mapping.
     * At least one "@" is expected, since the file name is cut at the first one.
     */
    protected UID getUidFromString(String uid) {
        if (uid == null)
            return null;
        int firstSepIndex = uid.indexOf("@");
        int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
        if (secondSepIndex == -1)
            secondSepIndex = uid.length();
        String fileName = uid.substring(0, firstSepIndex);
        String refKey = uid.substring(firstSepIndex + 1, secondSepIndex);
        int fileNameVersion = 0;
        if (secondSepIndex < uid.length()) {
            String versionStr = uid.substring(secondSepIndex + 1);
            // A version part that is not an integer makes parseInt throw NumberFormatException out
            // of this method.
            fileNameVersion = Integer.parseInt(versionStr);
            VersionFileNamesMapper fileNamesMapper = getFileNamesMapper();
            if (fileNamesMapper != null)
                fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
        }
        return new UID(fileName, refKey, fileNameVersion);
    }

    /**
     * Pair of file name and reference key parsed from an index string; the version argument is not
     * kept.
	 * File name and reference key recovered from an index document's uid string by
	 * getUidFromString; used to rebuild a file data reference.
     */
    static class UID {
        UID(String fileName, String refKey, int version) {
            this.fileName = fileName;
            this.refKey = refKey;
        }

        String fileName;
        String refKey;
    }

    /**
     * Builds a result for one index hit, or returns null when the hit's data can no longer be
     * found. lastWindow must have at least two slots; on over-time searches it receives the hit's
     * window start and end. dsNamesMap caches file name resolutions across calls, and
     * resultsOverTime collects one result per window start, so a hit that falls into an existing
     * window is merged into it and that earlier object is returned.
     */
    public LogSearchResult createLogSearchResult(Document doc, DocScore docScore, long indexDate, HashMap dsNamesMap, HashMap resultsOverTime, LinearBrowsingManager lbm, boolean searchEngineSearch,
                                                 LinearDataSource lds, int searchTermType, long[] lastWindow, String segmentId, LogSearchResult lastResult, CompactDocScores docScoresList, TimeZone storedTimeZone, TimeZone lbmTimeZone) {

        float score = docScore.getScore();
        long frequency = docScore.getFrequency();

        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();

        String path = doc.get("path");
        String fileName = doc.get("fileName");
        String startRefKey = doc.get("startRefKey");
        String endRefKey = doc.get("lastRefKey");
        String length = doc.get("length");
        String startTimeStr = doc.get("startTimeLong");
        String stepsStr = doc.get("steps");
        // Documents without a stored step get a default step value, used only when neither the
        // query nor dataSteps supply one.
        if (stepsStr == null || stepsStr.length() == 0)
            stepsStr = "300000";

        // The start time kept with the doc score is preferred over the one stored in the document.
        long startTimeLong = docScore.getStartTime();

        long startTimeByStep = -1;
        long endTimeByStep = -1;
        long steps = lsq.getSteps();

        // With no query step, an index start of "-1" marks a block without a time, so start time
        // becomes 0 and is neither adjusted nor used to find a step window.
        if (steps == -1) {
            if (startTimeStr != null && startTimeStr.equals("-1"))
                startTimeLong = 0;
        } else {
            // With a query step, global cache searches keep it, while other searches switch to
            // dataSteps.
            if (!lsq.isGlobalCacheSearch()) {
                steps = dataSteps;
            }
        }

        // Only real timestamps are shifted from the stored zone to the log's zone; 0 and -1 are
        // left as markers.
        if (startTimeLong > 0) {
            startTimeLong = DateUtil.adjustTimestampToTimezone(lbmTimeZone, storedTimeZone, startTimeLong);
        }

        // If for some reason start time was not kept, get it from the index
        if (startTimeLong == -1 && startTimeStr != null && !startTimeStr.equals("-1") && startTimeStr.length() > 0) {
            try {
                startTimeLong = Long.parseLong(startTimeStr);
                startTimeLong = DateUtil.adjustTimestampToTimezone(lbmTimeZone, storedTimeZone, startTimeLong);
            } catch (Exception ignore) {
            }
        }

        // Windows are computed only for over-time requests made by a search engine search or in
        // SEARCH_MODE_NO_DATA_SOURCES; otherwise start and end by step stay at -1.
        if ((searchEngineSearch || lsq.getSearchMode() == SearchQuery.SEARCH_MODE_NO_DATA_SOURCES) && lsq.isGetOverTimeResults()) {
            // Without a query range the window is the step-aligned block around the hit's own
            // time, and a step can still come from the document when none is set yet.
            if (queryStartTime == -1 && queryEndTime == -1) {
                if (steps == -1) {
                    if (stepsStr != null && !stepsStr.equals("-1") && stepsStr.length() > 0) {
                        try {
                            steps = Long.parseLong(stepsStr);
                        } catch (Exception ignore) {
                        }
                    }
                }

                if (steps != -1) {
                    startTimeByStep = DateUtil.getStartTimeByStep(startTimeLong, steps, cal());
                    endTimeByStep = startTimeByStep + steps;
                }

            } else {
                //we are here because user wants results over time and there is a start and end time
                if (steps == -1) { //if steps has a number then we don't need to do this hard computation - we already know the collecting step.
                    // With a query range and no step, a step is derived from the range length.
                    steps = DateUtil.getSteps(queryStartTime, queryEndTime);
                    if (steps > 1209600000L) {
                        //steps longer than two weeks, so the windows are aligned to month starts.
                        startTimeByStep = DateUtil.getMonthStartTime(queryStartTime, cal());
                        // Steps divided by the month-sized constant gives how many month starts
                        // each window spans, so a step twice that constant moves two months at a
                        // time; the loop walks month starts forward until the next one is at or
                        // past the hit's time, and the step becomes the true length of that
                        // window.
                        int monthsToAdd = (int) (steps / 2592000000L);
                        long nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal());
                        while (nextStartTime < startTimeLong) {
                            startTimeByStep = nextStartTime;
                            nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal());
                        }
                        steps = nextStartTime - startTimeByStep;
                    } else
                        startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong, steps, cal());
                } else
                    startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong, steps, cal());

                // Windows are clamped to the query range; for example, with a range from 1000 to
                // 5000 and a step of 1500, a window that would start at 4000 ends at 5000 instead
                // of 5500.
                endTimeByStep = startTimeByStep + steps;
                if (startTimeByStep < queryStartTime)
                    startTimeByStep = queryStartTime;
                if (endTimeByStep > queryEndTime)
                    endTimeByStep = queryEndTime;
            }
            // The window is written on every over-time call so the caller can see the bounds of
            // the hit just processed.
            lastWindow[0] = startTimeByStep;
            lastWindow[1] = endTimeByStep;
        }

        VersionFileNamesMapper fileNamesMapper = null;

        // Index entries written under an older naming version have their file name translated to
        // the name used by the last indexing run before any lookups.
        String fileNameVersionStr = doc.get("fileNameVersion");
        if (fileNameVersionStr != null && fileNameVersionStr.length() > 0) {
            try {
                int fileNameVersion = Integer.parseInt(fileNameVersionStr);
                fileNamesMapper = getFileNamesMapper();
                if (fileNamesMapper != null)
                    fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
            } catch (Exception e) {
                log.error("Failed to parse file name version", e);
            }
        }

        DataReference endRef = null;
        DataReference ref = null;

        // Multi-file sources must map the indexed file name to a file that exists now; the result
        // of that work is cached in dsNamesMap so each file name is resolved once per search.
        if (lds instanceof MultiFilesDataSource) {
            MultiFilesDataSource mfds = (MultiFilesDataSource) lds;

            String currentDsFileName = (String) dsNamesMap.get(fileName);
            if (currentDsFileName == null) {

                // SSH, dynamic and forced-metadata sources are resolved through the meta file
                // written at indexing time rather than through the stored path.
                if (mfds instanceof SshMediaMultiFilesDataSource || mfds.isDynamicFile() || mfds.isForceMetaDataCheck()) {
                    if (fileNamesMapper == null)
                        fileNamesMapper = getFileNamesMapper();
                    if (fileNamesMapper != null) {
                        // resolve the file through its meta data file
                        File directory = fileNamesMapper.getMetaDataDir();
                        // The meta file is looked up first under the name with special characters
                        // replaced, then under the raw name.
                        File file = new File(directory, ZalmerioUtil.replaceSpecialCharecters(fileName) + ".meta");
                        boolean exists = file.exists();
                        if (!exists) {
                            file = new File(directory, fileName + ".meta");
                            exists = file.exists();
                        }

                        if (exists) {
                            FileDataSourceMetaData meta = (FileDataSourceMetaData) MetaDataReader.readMetaData(file);
                            if (meta == null)
                                return null;
                            // The data source may be refreshed before matching, which can replace
                            // lmdsm; this runs at most once per searcher.
                            updateDataSourceIfNeeded(mfds, searchTermType);
                            DataSource ds = getDataSource(meta);

                            if (ds != null) {
                                if (ds instanceof FileDataSource) {
                                    currentDsFileName = ((FileDataSource) ds).getFile().getName();
                                    dsNamesMap.put(fileName, currentDsFileName);
                                }
                            } else {
                                // When no current data source matches the meta data, the hit is
                                // dropped unless allowNullDs permits it, in which case the file
                                // name recorded in the meta data is used.
                                if (!allowNullDs(searchEngineSearch, lds))
                                    return null;
                                currentDsFileName = meta.getFileName();
                                dsNamesMap.put(fileName, currentDsFileName);
                            }

                        }
                    }
                } else {
                    // Without a stored path the file cannot be checked, so it is marked missing
                    // and every later hit on it returns null.
                    if (path == null || path.length() == 0) {
                        currentDsFileName = DOES_NOT_EXIST_STR;
                        dsNamesMap.put(fileName, currentDsFileName);
                        return null;
                    }
                    File f = new File(path);
                    if (f.exists()) {
                        currentDsFileName = fileName;
                        dsNamesMap.put(fileName, currentDsFileName);
                    } else {
                        // A file missing at its indexed path is either marked missing or, with the
                        // lbm path option on, searched for in each current location of the log.
                        if (!USE_ACUTAL_LBM_PATH) {
                            currentDsFileName = DOES_NOT_EXIST_STR;
                            dsNamesMap.put(fileName, currentDsFileName);
                            return null;
                        } else {
                            ArrayList locations = LogAdminHelper.getLogLocations(lds);

                            if (locations != null) {
                                String fn = fileName;
                                int ind = -1;
                                // Anything from "?" on is removed only for the file system check;
                                // the full name is still what is cached and used for references.
                                if ((ind = fn.indexOf("?")) != -1) {
                                    fn = fn.substring(0, ind);
                                }


                                boolean exists = false;
                                // All locations are checked without stopping at the first match;
                                // any match is enough for the file to count as present.
                                for (int i = 0; i < locations.size(); i++) {
                                    MultiFileLocationInfo location = (MultiFileLocationInfo) locations.get(i);
                                    if (location != null) {
                                        File dir = location.getDir();
                                        f = new File(dir, fn);
                                        if (f.exists()) {
                                            currentDsFileName = fileName;
                                            dsNamesMap.put(fileName, currentDsFileName);
                                            exists = true;
                                        }
                                    }
                                }
                                if (!exists) {
                                    currentDsFileName = DOES_NOT_EXIST_STR;
                                    dsNamesMap.put(fileName, currentDsFileName);
                                    return null;
                                }
                            }
                        }
                    }
                }
            } else if (currentDsFileName.equals(DOES_NOT_EXIST_STR)) {
                return null;
            }

            // From here the resolved current file name replaces the indexed one in the references
            // and the result.
            fileName = currentDsFileName;

            ref = MultiFilesDataReference.createFileDataReference(startRefKey, fileName, -1);
            // Without an end key, the end reference is built from the start key plus the stored
            // length, which must then parse as an integer.
            if (endRefKey == null || endRefKey.equals(""))
                endRef = MultiFilesDataReference.createFileDataReference(startRefKey, fileName, Integer.parseInt(length));
            else
                endRef = MultiFilesDataReference.createFileDataReference(endRefKey, fileName, -1);
        } else if (lds instanceof WinEventDataSource) {
            ref = WinEventDataReference.createWinEventDataReference(startRefKey, -1);
            if (endRefKey == null || endRefKey.equals(""))
                endRef = WinEventDataReference.createWinEventDataReference(startRefKey, Integer.parseInt(length));
            else
                endRef = WinEventDataReference.createWinEventDataReference(endRefKey, -1);
        } else if (lds instanceof OnlineDBDataSource) {
            ref = OnlineDBDataReference.createOnlineDbDataReference(startRefKey);
            if (endRefKey == null || endRefKey.length() == 0) {
                endRefKey = doc.get("lastRefKey");
            }
            if (endRefKey == null || endRefKey.equals(""))
                endRef = null;   //we should normaly have lastRefKey
            else
                endRef = OnlineDBDataReference.createOnlineDbDataReference(endRefKey);

        } else {
            // For other source types the generic references are also stored on the doc score,
            // since addOrMerge below reads them from there.
            ref = DataReference.createInstanceFromKey(startRefKey);
            docScore.setStartRef(ref);
            if (endRefKey != null && endRefKey.length() > 0) {
                endRef = DataReference.createInstanceFromKey(endRefKey);
                docScore.setEndRef(endRef);
            }
        }

        LogSearchResult result = null;
        if (ref != null) {

            if (endRef != null)
                result = new LogSearchResult(ref, endRef);
            else
                result = new LogSearchResult(ref);

            // The result carries the log's name and id from lbm and the resolved source file name,
            // plus the window computed above.
            result.setHit(score);
            result.setSourceName(fileName);

            result.setLogName(lbm.getName());
            result.setLogId(lbm.getId());

            result.setIndexingDate(indexDate);
            result.setStartTimeOfBlockLong(startTimeLong);

            if (frequency > 0)
                result.setSearchTermFrequency(frequency);

            result.setSteps(steps);
            result.setStartTime(startTimeByStep);
            result.setEndTime(endTimeByStep);
            result.setSegmentId(segmentId);

            // A hit can join the previous compact entry only when it starts at or before the
            // previous result's end: by the source's comparator when there is one, otherwise by
            // equal file references on the same file, or equal keys for store references on a
            // different file name.
            boolean canMergeDocScores = false;
            if (mergeDocScores && docScoresList != null) {
                if (lastResult != null) {
                    if (lds != null) {
                        Comparator dsComp = lds.getDataRefComparator();
                        if (dsComp.compare(ref, lastResult.getEndRef()) <= 0)
                            canMergeDocScores = true;
                    } else {
                        if (fileName != null && fileName.equals(lastResult.getSourceName())) {
                            DataReference lastResultEndRef = lastResult.getEndRef();
                            if (lastResultEndRef instanceof FileDataReference) {
                                FileDataReference lastResultEndFileRef = (FileDataReference) lastResultEndRef;
                                FileDataReference currResultStartFileRef = (FileDataReference) ref;
                                if (FileDataSource.FileDataSourceComparator.compare(currResultStartFileRef, lastResultEndFileRef) == 0)
                                    canMergeDocScores = true;
                            }
                        } else {
                            DataReference lastResultEndRef = lastResult.getEndRef();
                            if (lastResultEndRef instanceof StoreFileDataReference) {
                                String lastResultEndRefKey = lastResultEndRef != null ? lastResultEndRef.getKey() : null;
                                if (lastResultEndRefKey != null) {
                                    String refKey = ref.getKey();
                                    if (lastResultEndRefKey.equals(refKey))
                                        canMergeDocScores = true;
                                }
                            }
                        }
                    }
                }
                docScoresList.addOrMerge(docScore.getSegmentId(), docScore.getDocId(), docScore.getScore(),
                        docScore.getFrequency(), docScore.getStartTime(), canMergeDocScores, docScore.startRef, docScore.endRef);

                // The list's last end time follows every added hit, whether merged or not.
                docScoresList.updateLastEndTime(docScore.getEndTime());
            }

            // A result joins the over-time map when it has a positive window start, when over-time
            // results are asked for without a query step, or when over-time results are asked for
            // and the log's record mask has no date column.
            boolean addResult = startTimeByStep > 0 || (lsq.getSteps() == -1 && lsq.isGetOverTimeResults());

            if (!addResult && lsq.isGetOverTimeResults()) {
                addResult = (lbm.getRecordMask() == null ? false : lbm.getRecordMask().getDateColumnIndex() == -1);
            }

            if (addResult) {
                Long startTimeKey = Long.valueOf(startTimeByStep);
                LogSearchResult r = (LogSearchResult) resultsOverTime.get(startTimeKey);
                // Two hits in the same window merge: frequencies 3 and 4 give 7, the end time
                // takes the later one, and the end reference becomes the newer hit's.
                if (r != null) {
                    long newFreq = result.getSearchTermFrequency();
                    if (newFreq > 0) {
                        long existingFreq = r.getSearchTermFrequency();
                        r.setSearchTermFrequency(existingFreq > 0 ? (existingFreq + newFreq) : newFreq);
                    }
                    if (result.getEndTime() > r.getEndTime())
                        r.setEndTime(result.getEndTime());

                    r.setEndRef(result.getEndRef());
                    result = r;
                }
                resultsOverTime.put(startTimeKey, result);
            }
        }
        return result;
    }

    /**
     * Appends a doc score, or extends the last entry into a range when merging is allowed and the
     * doc id follows on directly; for example, a last entry ending at doc 41 absorbs doc 42, while
     * doc 44 is appended as a new entry.
     */
    protected void udpateDocScoresList(DocScore currDocScore, List<DocScore> docScoresList, boolean canMerge) {
        int index = docScoresList.size() - 1;
        if (index >= 0) {
            DocScore lastDocScore = docScoresList.get(index);
            if (canMerge && (lastDocScore.getToDocId() == (currDocScore.getDocId() - 1))) {
                if (lastDocScore instanceof DocScoreRange) {
                    ((DocScoreRange) lastDocScore).setTo(currDocScore);
                } else {
                    DocScoreRange docScoreRange = new DocScoreRange(lastDocScore, currDocScore);
                    docScoresList.set(index, docScoreRange);
                }
            } else {
                docScoresList.add(currDocScore);
            }
        } else {
            docScoresList.add(currDocScore);
        }
    }

    /**
     * The check runs only once per searcher, even when it finds no update is needed or the update
     * fails, so later hits reuse whatever lmdsm holds.
     */
    protected void updateDataSourceIfNeeded(MultiFilesDataSource ds, int searchTermType) {
        if (!isDataSourceNeedUpdateChecked) {
            isDataSourceNeedUpdateChecked = true;

            if (isDataSourceNeedsUpdate(ds, searchTermType)) {
                try {
                    ds.update();
                    // The manager is taken from the source only after a successful update, so
                    // getDataSource sees the refreshed list.
                    lmdsm = ds.getDataSourceManager();
                } catch (Exception e) {
                    log.error("Cannot execute ds.update()", e);
                }
            }
        }
    }

    /**
     * SSH sources need a refresh unless the search term type is TERM_TYPE_SEARCH_ENGINE; dynamic file
     * sources need one only when they did not update on init.
     */
    protected boolean isDataSourceNeedsUpdate(MultiFilesDataSource ds, int searchTermType) {
        boolean datasourceNeedsUpdate = false;
        if (ds instanceof SshMediaMultiFilesDataSource && searchTermType != SearchTerm.TERM_TYPE_SEARCH_ENGINE) {
            datasourceNeedsUpdate = true;
        } else if (ds.isDynamicFile()) {
            if (!ds.isDoUpdateOnInit()) {
                datasourceNeedsUpdate = true;
            }
        }

        return datasourceNeedsUpdate;
    }

    /**
     * Finds the current file data source whose meta data matches, trying the one registered under
     * the meta's data source name first and then scanning the rest. lmdsm must already be set when
     * this is called.
     */
    private DataSource getDataSource(DataSourceMetaData meta) {
        int fileDsCount = lmdsm.getDataSourceCount();
        int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
        if (index >= 0) {
            DataSource ds = lmdsm.getDataSourceAt(index);
            if (ds instanceof FileDataSource) {
                if (((FileDataSource) ds).metaDataMatches(meta))
                    return ds;
            }
        }

        for (int i = 0; i < fileDsCount; i++) {
            // The index already tried is skipped; when the name was not found, every source is
            // scanned.
            if (index < 0 || i != index) {
                DataSource ds = lmdsm.getDataSourceAt(i);
                if (ds instanceof FileDataSource) {
                    if (((FileDataSource) ds).metaDataMatches(meta))
                        return ds;
                }
            }
        }

        // Null here means no current source matches the meta data, and the caller decides whether
        // the hit is still kept.
        return null;
    }



	@Override
	public boolean isIndexed(IndexedObject o) {
		// An object without a type gets one from its module member first and, failing that, from a
		// temporary log browsing manager, which is disposed in finally whether or not the lookup
		// succeeds.
		String type = o.getType();
		if (type == null) {
			try {
				ModuleMember member = SiteManagment.getInstance()
						.getModuleMember(o.getId());
				if (member != null) {
					type = member.getLogType();
				}
			} catch (Exception e) {
				log.error("Failed to get module member " + o.getId(), e);
			}
			if (type == null) {
				LinearBrowsingManager lbm = null;
				try {
					lbm = SiteManagment.getInstance().getLogBrowserManager(
							o.getId(), true, false);
					if (lbm != null) {
						type = lbm.getType();
					}
				} catch (Exception e) {
					log.error("Failed to get log browsing manager " + o.getId(),
							e);
				} finally {
					if (lbm != null) {
						lbm.dispose();
					}
				}
			}
		}
		// Only these exact type strings are routed specially; a null or any other type falls
		// through to the default index check.
		if (type != null && type.equals("MergeLog")) {
			return isMergeIndexed(o);
		}
		if (type != null && type.equals("PROXY_LOG_TYPE")) {
			return isProxyIndexed(o);
		}
		return DefaultIndexingHelper.isIndexed(o);
	}

	protected boolean isMergeIndexed(IndexedObject o) {
		try {
			MergedLogBrowserManager lbm = (MergedLogBrowserManager) SiteManagment
					.getInstance().getLogBrowserManager(o.getId(), true);
			String lbmsIds[] = lbm.getMergeBrowserInfo().getLogBrowsingIds();
			for (int i = 0; i < lbmsIds.length; i++) {
				// Each member id goes back through isIndexed, so a member that is itself merged or
				// proxied is resolved the same way; any exception, including a failed cast, is
				// logged and yields false.
				boolean result = isIndexed(new IndexedObject(lbmsIds[i]));
				// if any one of merge log browsers is indexed then return true
				if (result) {
					return result;
				}
			}
		} catch (Exception e) {
			log.error("Failed to get merge log " + o.getId(), e);
		}
		return false;
	}

	protected boolean isProxyIndexed(IndexedObject o) {
		try {
			ProxyLogBrowser lbm = (ProxyLogBrowser) SiteManagment.getInstance()
					.getLogBrowserManager(o.getId(), true);
			ProxyDataBuilder builder = (ProxyDataBuilder) lbm
					.getDefaultLinearDataBuilder();
			// A disabled proxy builder is reported as not indexed without contacting the remote
			// side.
			if (!builder.isEnabled()) {
				return false;
			}
			// The remote searcher is asked about the remote log's own browsing manager, not about
			// the local proxy id.
			ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(
					builder.getComMgr(), builder.getRemoteLogId());
			return searcher
					.isIndexed(new IndexedObject(lbm.getLogBrowsingManager()));
		} catch (Exception e) {
			log.error("Failed to get proxy log " + o.getId(), e);
		}
		return false;
	}

	/**
	 * Returns null when the indexMaxRef file does not exist or cannot be read, so callers treat
	 * null as no index metadata; the stream is closed in finally and close errors are ignored.
	 */
	protected Properties getIndexProprties(String lbmId) {
		Properties prop = new Properties();
		FileInputStream in = null;
		try {
			File indexMaxRefFile = new File(
					DefaultIndexingHelper.getIndexDirectory(lbmId),
					"indexMaxRef");
			if (!indexMaxRefFile.exists()) {
				return null;
			}
			in = new FileInputStream(indexMaxRefFile);
			prop.load(in);
		} catch (Exception e) {
			log.error("failed to read index max ref file", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return prop;
	}

	@Override
	public boolean dateSearchSupported(String lbmId) {
		Properties prop = getIndexProprties(lbmId);
		if (prop == null) {
			return false;
		}
		String dateSearchSupported = prop
				.getProperty("dateSearchSupport");
		// Only the exact lowercase value true enables date search; a missing file or key gives
		// false.
		return dateSearchSupported != null
				&& dateSearchSupported.equals("true");
	}



	@Override
	public long getEndTime(String lbmId) {
		Properties prop = getIndexProprties(lbmId);
		// -1 means unknown: it is returned when the properties file is missing, the maxDate key is
		// missing or its value is not a parseable long.
		long result = -1;
		if (prop == null) {
			return result;
		}
		String endTime = prop.getProperty("maxDate");
		if (endTime != null) {
			try {
				result = Long.parseLong(endTime);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Follows the same -1 convention as getEndTime, reading the firstDateSupportedDocument key
	 * instead.
	 */
	public long getFirstDateSupportedDocument(String lbmId)
	{
		Properties prop = getIndexProprties(lbmId);
		long result = -1;
		if (prop == null) {
			return result;
		}
		String time = prop.getProperty("firstDateSupportedDocument");
		if(time !=null) {
			try {
				result = Long.parseLong(time);
			} catch (Exception e) {
			}
			
		}
		return result;
	}
	
	@Override
	public DataReference[] getMaxDataRefFromFile(String lbmId) {
		// Without a data source no meta-data lookup is done, so the stored file name is used as
		// is, subject only to the indexing-version mapping.
		return getMaxDataRefFromFile(lbmId, null);
	}

	public DataReference[] getMaxDataRefFromFile(String lbmId, LinearDataSource lds) {
		try {
			Properties prop = getIndexProprties(lbmId);
			if (prop == null) {
				return null;
			}
			String maxRefFileName = prop
					.getProperty("maxRefFile");
			if (maxRefFileName == null || maxRefFileName.length() == 0) {
				return null;
			}
			VersionFileNamesMapper fileNamesMapper = null;
			// Meta-data lookup happens only for SSH-backed, dynamic-file or forced-check
			// multi-file sources; the .meta file is tried first under the name with special
			// characters replaced, then under the raw name.
			if(lds instanceof MultiFilesDataSource){
				MultiFilesDataSource mfds=(MultiFilesDataSource)lds;
				if(mfds instanceof SshMediaMultiFilesDataSource || mfds.isDynamicFile() || mfds.isForceMetaDataCheck()){
					if(fileNamesMapper==null){
						fileNamesMapper=getFileNamesMapper();
					}
					if(fileNamesMapper!=null){
						//tries to get the meta data file
						File directory=fileNamesMapper.getMetaDataDir();
						File file=new File(directory,ZalmerioUtil.replaceSpecialCharecters(maxRefFileName)+".meta");
						boolean exists = file.exists();
						if (!exists) {
//							try older implementation
							file=new File(directory,maxRefFileName+".meta");
							exists = file.exists();
						}
						if (exists) {
//							creates the ds
							FileDataSourceMetaData meta=(FileDataSourceMetaData)MetaDataReader.readMetaData(file);
							// A meta file that exists but yields no metadata or no data source
							// makes the whole lookup return null instead of falling back to the
							// stored name.
							if(meta==null){
								return null;
							}else{
								DataSource ds = getDataSource(meta);
								if(ds==null){
									return null;
								}else{
									if(ds instanceof FileDataSource){
										maxRefFileName=((FileDataSource)ds).getFile().getName();
									}//if file
								}
							}//else meta:null
						}//if meta-data file exist
					}//if fileNamesMapper!=null
				}//if meta data check needed
			}//if multi
			String maxRefKey = prop
					.getProperty("maxRefKey");
			if (maxRefKey == null || maxRefKey.length() == 0) {
				return null;
			}
			String maxRefLength = prop
					.getProperty("maxRefLength");
			if (maxRefLength == null || maxRefLength.length() == 0) {
				return null;
			}
//			get the max ref file name from the file name version
			String maxRefFileNameVersionStr = prop
					.getProperty("indexingVersion");
			// The version mapping runs only when no mapper was obtained above, so a source that
			// went through the meta-data lookup keeps its resolved name; a non-numeric
			// indexingVersion throws and is caught below, giving null.
			if (maxRefFileNameVersionStr != null && maxRefFileNameVersionStr.length()>0) {
				int maxRefFileNameVersion = Integer
						.parseInt(maxRefFileNameVersionStr);
				if(fileNamesMapper==null){
					fileNamesMapper = getFileNamesMapper();
					if(fileNamesMapper!=null){
						maxRefFileName = fileNamesMapper.getFileNameInLastIndexingVersion(maxRefFileName, maxRefFileNameVersion);
					}	
				}
			}
			DataReference maxRef = null;
			// The reference type is taken from the class name embedded in the key, and indexOf > 0
			// needs that name to appear after the first character; any other key is rebuilt as a
			// file reference for maxRefFileName with -1 as the last argument.
			if (maxRefKey != null
					&& maxRefKey.indexOf("WinEventDataReference") > 0) {
				maxRef = WinEventDataReference.createWinEventDataReference(
						maxRefKey, -1);
			} else if (maxRefKey != null
					&& maxRefKey.indexOf("OnlineDBDataReference") > 0) {
				maxRef = OnlineDBDataReference
						.createOnlineDbDataReference(maxRefKey);
			} else {
				maxRef = MultiFilesDataReference.createFileDataReference(
						maxRefKey, maxRefFileName, -1);
			}
			DataReference maxEndRef = maxRef;
			if (maxRef == null || maxEndRef == null) {
				return null;
			}
			// Both slots hold the same reference, so index 0 and index 1 both give the last
			// indexed position.
			DataReference result[] = { maxRef, maxEndRef };
			return result;
		} catch (Exception e) {
			log.error("Failed to read index max ref file", e);
			return null;
		}
	}
	@Override
	public DataReference[] getMinMaxRefsByTime(String lbmId, Date minDate,
			Date maxDate, boolean forward) throws Exception {
		// The manager is created only for this query and is disposed after the lookup returns.
		LinearBrowsingManager lbm = createLbm(null, lbmId);
		if (lbm == null) {
			return null;
		}
		DataReference result[] = getMinMaxRefsByTime(lbm, minDate, maxDate,
				forward);
		if (lbm != null) {
			lbm.dispose();
		}
		return result;
	}

	public DataReference[] getMinMaxRefsByTime(LinearBrowsingManager lbm,
			Date minDate, Date maxDate, boolean forward) throws Exception {
		if (lbm == null) {
			return null;
		}
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		return getMinMaxRefsByTime(lbm.getId(),lds,minDate, maxDate, forward);
	}



	@Override
	public DataReference[] getMinMaxRefsByTime(String logId, LinearDataSource lds, Date minDate,
			Date maxDate, boolean forward)
			throws Exception {
		if (lds == null) {
			return null;
		}
		// Merged and proxy sources yield null. An XML source is unwrapped once and is handled only
		// if it wraps a multi-file source. Windows event and online DB sources are never treated
		// as dynamic files.
		if (lds instanceof MultiLogBrowsingDataSource) {
			return null;
		} else if (lds instanceof MultiFilesDataSource) {
			MultiFilesDataSource ds = (MultiFilesDataSource) lds;
			lmdsm = ds.getDataSourceManager();
			return getMinMaxRefsByLbmAndTime(logId, ds.isDynamicFile(),minDate, maxDate, forward);
		} else if (lds instanceof XMLElementDataSource) {
			XMLElementDataSource xmlDs = (XMLElementDataSource) lds;
			LogDataSource logDs = xmlDs.getDataSource();
			if (logDs instanceof MultiFilesDataSource) {
				MultiFilesDataSource ds = (MultiFilesDataSource) logDs;
				lmdsm = ds.getDataSourceManager();
				return getMinMaxRefsByLbmAndTime(logId, ds.isDynamicFile(),minDate, maxDate,
						forward);
			} else {
				return null;
			}
		} else if (lds instanceof ProxyLinearDataSource) {
			return null;
		} else if (lds instanceof WinEventDataSource) {
			return getMinMaxRefsByLbmAndTime(logId, false,minDate, maxDate, forward);
		} else if (lds instanceof OnlineDBDataSource) {
			return getMinMaxRefsByLbmAndTime(logId, false,minDate, maxDate, forward);
		} else {
			return null;
		}
	}

	protected DataReference[] getMinMaxRefsByLbmAndTime(String logId, 
			boolean isDynamicFiles, Date minDate, Date maxDate, boolean forward)
			throws Exception {
		long endTime = getEndTime(logId);
		// If the requested start is after the last indexed time, the result is the last indexed
		// reference as minimum and null as maximum; for example, stored maxDate 1000 and minDate
		// 1500 give {lastRef, null}. An unknown end time of -1 skips this shortcut.
		if (minDate != null && minDate.getTime() > endTime && endTime!=-1) {
			DataReference[] maxRefs = getMaxDataRefFromFile(logId);
			if (maxRefs == null) {
				return null;
			}
			return new DataReference[] { maxRefs[1], null };
		}
		IndexReader indexReader = null;
		String uid = null;
		long startTime = -1;
		long length = -1;
		List list = new ArrayList();
		String minUid = null;
		String maxUid = null;
		String directory = DefaultIndexingHelper.getIndexDirectory(logId);
		VersionFileNamesMapper fileNamesMapper = getFileNamesMapper();
		SearcherWrapper searcherWrapper = null;
		Directory indexDir = null;
		boolean closeReader = false;
		try {
			searcherWrapper = SearchEngineManager.getInstance()
					.getDefaultSearcherWrapper(logId);
			IndexSearcherWrapper searcher = null;
			// A pooled searcher's reader is reused when one is available. Otherwise the directory
			// is opened directly, read-only if configured, and closeReader marks that this method
			// owns the reader.
			if (searcherWrapper != null) {
				searcher = (IndexSearcherWrapper) searcherWrapper.getSearcher();
				if (searcher != null) {
					indexReader = searcher.getIndexReader();
				}//searcher
			}//searcherWrapper
			if (indexReader == null) {
				indexDir = DefaultIndexingHelper.open(new File(directory),
						DefaultIndexingHelper.getLockFactory());
				boolean openReaderInReadOnly=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.openReaderInReadOnly", false);
				indexReader = DefaultIndexingHelper.openIndexReader(logId,
						indexDir,openReaderInReadOnly);
				closeReader = true;
			}//indexReader
			int maxDoc = indexReader.maxDoc();
			// Only these stored fields are loaded for each document; deleted documents are skipped
			// using the live-docs bits, where null means no document is deleted.
			HashSet selector = ZalmerioUtil.newHashSet(new String[] { "length",
					"uid", "startTimeLong" });
			Bits liveDocs = MultiFields.getLiveDocs(indexReader);
			for (int i = 0; i < maxDoc; i++) {
				if (liveDocs == null || liveDocs.get(i)) {
					Document doc = indexReader.document(i, selector);
					IndexableField lengthField = doc.getField("length");
					if (lengthField != null) {
						length = Long.parseLong(lengthField.stringValue());
					}
					IndexableField startTimeLongField = doc
							.getField("startTimeLong");
					if (startTimeLongField != null) {
						startTime = Long.parseLong(startTimeLongField
								.stringValue());
					}
					IndexableField uidField = doc
							.getField("uid");
					if (uidField != null) {
						uid = uidField.stringValue();
					}
					list.add(new UidWrapper(length, startTime, uid));
				}
			}
//			sorting according to the start time
			Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					UidWrapper w1 = (UidWrapper) o1;
					UidWrapper w2 = (UidWrapper) o2;
					if(w1.startTime==w2.startTime){
						return 0;
					}else if(w1.startTime>w2.startTime){
						return 1;
					}
					return -1;
				}
			});
		} catch (Exception e) {
			// A failure while reading is only logged and the documents collected so far are still
			// used, so an index that cannot be read yields {null, null}.
			log.error("Failed to read min and max dates from index reader", e);
		} finally {
			// The pooled wrapper is always released, while the reader is closed only if it was
			// opened here.
			if (searcherWrapper != null) {
				SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(
						searcherWrapper);
			}
			if (closeReader) {
				if (indexReader != null) {
					try {
						indexReader.close();
					} catch (IOException e) {
						log.error("Failed to close index reader", e);
					}
				}
			}
			if (indexDir != null) {
				try {
					indexDir.close();
				} catch (IOException e) {
					log.error("Failed to close index directory", e);
				}
			}
		}
		long minTime = (minDate != null) ? minDate.getTime() : -1;
		long maxTime = (maxDate != null) ? maxDate.getTime() : -1;
		// A missing date counts as already found, so only the bounds that were supplied keep the
		// scan going.
		boolean minUidFound = minDate == null;
		boolean maxUidFound = maxDate == null;
		// minUid ends as the last document starting at or before minTime, or the first document if
		// all start later; maxUid is the first starting strictly after maxTime. For example,
		// starts 100, 200, 300, 400 with minTime 250 and maxTime 350 give min 200 and max 400, and
		// the scan stops at 400.
		for (int i = 0; i < list.size(); i++) {
			UidWrapper w = (UidWrapper) list.get(i);
			if (minDate != null
					&& ((w.startTime <= minTime) || (minUid == null)))  
			{
				minUid = w.uid;
			} else if (minUid != null && w.startTime > minTime) {
				minUidFound = true;
			}
			if (maxDate != null && maxUid==null && w.startTime > maxTime) {
				maxUid = w.uid;
				maxUidFound = true; 
			}
			if (minUidFound && maxUidFound) {
				break;
			}
		}
		MultiFilesDataReference minRef = null;
		UID minRefUid = minUid != null ? getUidFromString(minUid) : null;
		if (minRefUid != null) {
			// For dynamic files, the name stored in the uid is mapped to the current file name
			// through its .meta file, trying the special-character name first and the raw name
			// second; if neither resolves, the reference is built with a null file name.
			if (isDynamicFiles) {
				String minRefFileName = minRefUid.fileName;
				String actualMinRefFileName = null;
				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(minRefFileName)+ ".meta");
				boolean exists = file.exists();
				if (!exists) {
					file = new File(metaDataDirectory, minRefFileName + ".meta");
					exists = file.exists();
				}
				if (exists) {
					FileDataSourceMetaData meta = (FileDataSourceMetaData) MetaDataReader
							.readMetaData(file);
					if (meta != null) {
						DataSource ds = getDataSource(meta);
						if (ds != null && ds instanceof FileDataSource) {
							actualMinRefFileName = ((FileDataSource) ds)
									.getFile().getName();
						}
					}
				}
				minRefFileName = actualMinRefFileName;
				minRef = MultiFilesDataReference.createFileDataReference(
						minRefUid.refKey, actualMinRefFileName, -1);
			} else {
				minRef = MultiFilesDataReference.createFileDataReference(
						minRefUid.refKey, minRefUid.fileName, -1);
			}

		}//minKey
		MultiFilesDataReference maxRef = null;
		UID maxRefUid = maxUid != null ? getUidFromString(maxUid) : null;
		if (maxRefUid != null) {
//			There is max file name
			if (isDynamicFiles) {
				String maxRefFileName = maxRefUid.fileName;
				String actualMaxRefFileName = null;
				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(maxRefFileName)+ ".meta");
				boolean exists = file.exists();
				if (!exists) {
					file = new File(metaDataDirectory, maxRefFileName + ".meta");
					exists = file.exists();
				}
				if (exists) {
					FileDataSourceMetaData meta = (FileDataSourceMetaData) MetaDataReader
							.readMetaData(file);
					if (meta != null) {
						DataSource ds = getDataSource(meta);
						if (ds != null && ds instanceof FileDataSource) {
							actualMaxRefFileName = ((FileDataSource) ds)
									.getFile().getName();
						}
					}
				}
				maxRefFileName = actualMaxRefFileName;
				maxRef = MultiFilesDataReference.createFileDataReference(
						maxRefUid.refKey, actualMaxRefFileName, -1);
			} else {
				maxRef = MultiFilesDataReference.createFileDataReference(
						maxRefUid.refKey, maxRefUid.fileName, -1);
			}
		} 
		// Either slot may be null: the minimum when minDate is null or nothing was read, and the
		// maximum when maxDate is null or no document starts after it.
		MultiFilesDataReference result[] = { minRef, maxRef };
		return result;
	}

	/**
	 * Pairs a document's start time with its uid so the documents can be sorted by time.
	 */
	static class UidWrapper {
		long startTime;
		String uid;

		public UidWrapper(long length, long startTime, String uid) {
			this.startTime = startTime;
			this.uid = uid;
		}
	}



	/**
	 * Each member log is searched separately with the member's id set on a clone of the query. The
	 * index is used when isIndexed says so; otherwise, or when that search returns null,
	 * createLogSearchResults is used.
	 */
	protected LogSearchResults search(LogSearchQuery lsq,
			LinearBrowsingManager lbm, MultiLogBrowsingDataSource ds) {
		LogSearchResults results = new LogSearchResults();
		boolean isAscend = lsq.isAscend();
		try {
			MergeSearchHelper helpers[] = new MergeSearchHelper[ds
					.getLogBrowingDataSourceCount()];
			// search each of the lbms
			for (int i = 0; !isCancel && i < helpers.length; i++) {
				helpers[i] = new MergeSearchHelper(ds
						.getLogBrowsingDataSourceAt(i), isAscend);
				// search each of the child lbms
				LinearBrowsingManager childsLbm = helpers[i].lbm;
				LogSearchQuery tmpLsq = (LogSearchQuery) lsq.clone();
				tmpLsq.setLbmsIds(new String[] { childsLbm.getId() });
				LogSearchResults searchResults = null;
				if (isIndexed(new IndexedObject(childsLbm))) {
					searchResults = search(tmpLsq, childsLbm);
				}
				if (searchResults == null) {
					searchResults = createLogSearchResults(lsq, helpers[i]);
				}
				helpers[i].setSearchResults(searchResults);
			}
			// Helpers are keyed by data source id so updateMultiRef can find the helper for each
			// component. updateData runs only after every helper has results, because it receives
			// the full helper array.
			HashMap idsToHelper = new HashMap();
			for (int i = 0; i < helpers.length; i++) {
				helpers[i].updateData(ds, helpers);
				idsToHelper.put(helpers[i].lbds.getID(), helpers[i]);
			}
			LogSearchResult result = null;
			// each time gets the earliest record and creates a mulit reference
			// for the earliest time
			// this is the task of the merge algorithm
			MultiLogBrowingDataReference startRef = null;
			MultiLogBrowingDataReference endRef = null;
			// Each pass refreshes every helper's reference, builds the combined reference for the
			// fixed side, and asks getNextHelper which member to advance, where a negative
			// position ends the merge. Ascending searches fix the start and move the end, and
			// descending searches do the opposite.
			while (!isCancel) {
				for (int i = 0; i < helpers.length; i++) {
					helpers[i].updateRef();
				}
				if (isAscend) {
					startRef = createMultiRef(helpers, true);
				} else {
					endRef = createMultiRef(helpers, false);
				}
				int position = getNextHelper(helpers, isAscend);
				if (position < 0) {
					break;
				} else {
					if (isAscend) {
						endRef = helpers[position].mdf;
						// update end ref
						endRef = updateMultiRef(endRef, idsToHelper, true);
					} else {
						startRef = helpers[position].mdf;
						// update start ref
						startRef = updateMultiRef(startRef, idsToHelper, false);
					}
					// The chosen helper advances and is refreshed with the full helper set, so the
					// next pass compares current positions.
					helpers[position].nextPosition();
					helpers[position].updateData(ds, helpers);
					result = new LogSearchResult(startRef, endRef);
					results.add(result);
				}
			}// while
			// Search info is attached on normal exit, including cancellation; after an exception
			// the results gathered so far are returned without it.
			LogSearchInfo info = createLogSearchInfo(lsq, lbm, helpers);
			results.addLogsSearchInfo(info);
			return results;
		} catch (Exception e) {
			log.error("Failed to search on merge log", e);
		}
		return results;
	}
    
    // Returns a single result spanning the whole data source: it moves the cursor to the first
    // record to capture that reference, then to the end for the second. The cursor is left at the
    // end, so callers must reposition it if they rely on it. A per-source info entry is added only
    // when the query asks for block updates or for a doc score list.
    protected LogSearchResults createLogSearchResults(LogSearchQuery lsq, MergeSearchHelper helper) throws Exception {
        LogSearchResults results = new LogSearchResults();
        helper.lbds.goStart();
        DataReference startRef = helper.lbds.getRef();
        helper.lbds.goEnd();
        DataReference endRef = helper.lbds.getRef();
        LogSearchResult result = new LogSearchResult(startRef, endRef);
        results.add(result);
        if(lsq.isUpdateSearchBlock() || lsq.isKeepDocScoresList()) {
            LogSearchInfo info = new LogSearchInfo(helper.lbds.getID());
            results.addLogsSearchInfo(info);
        }
        return results;
    }
    
    // Builds the info under the manager's id; with block updates on, end refs hold two combined
    // positions: index 0 from each helper's stored first end ref and index 1 from its second.
    protected LogSearchInfo createLogSearchInfo(LogSearchQuery lsq, LinearBrowsingManager lbm, MergeSearchHelper helpers[]) {
        
        LogSearchInfo result = new LogSearchInfo(lbm.getId());
        if(lsq.isUpdateSearchBlock()) {
            MultiDataReference maxRefs[] = new MultiDataReference[]{createMultiRef(helpers, true, true), createMultiRef(helpers, false, true)};
            if(maxRefs != null) {
                result.setEndRefs(maxRefs);
            }
        }
            
        return result;
    }

    // For each helper that has a combined reference mdf, counts the helpers whose position in that
    // mdf does not pass their own end (ascending) or start (descending), counting itself once. The
    // highest count wins and ties keep the lower index. Example: three helpers, helper 0's mdf
    // places helper 1 before its end and omits helper 2, whose end is null, so the count is
    // 1+1+1=3. The result is -1 only when no helper has an mdf.
    protected int getNextHelper(MergeSearchHelper helpers[], boolean isAscend) {
        int result = -1;
        int maxNotBigger = 0;
        HashMap resultMap = null;
        for(int i = 0; i < helpers.length; i ++) {
            if(helpers[i].mdf != null) {
                HashMap map = new HashMap();
                for(int j = 0; j < helpers[i].mdf.getIDsCount(); j ++) {
                    map.put(helpers[i].mdf.getIDAt(j), helpers[i].mdf.getDataReferenceAt(j));
                }
                int notBigger = 0;
                for(int j = 0; j < helpers.length; j ++) {
                    if(i == j) {
                        notBigger ++;
                    } else {
                        DataReference df = (DataReference) map.get(helpers[j].lbds.getID());
                        DataReference helperDf = isAscend ? helpers[j].getEndDF() : helpers[j].getStartDF();
                        // A source missing from the mdf counts only when that helper also has no
                        // boundary on that side.
                        if(df == null) {
                            if(helperDf == null) {
                                notBigger ++;
                            }
                        } else {
                            if(isAscend) {
                                // A null boundary yields -1, so the source counts as not past it.
                                int compare = helperDf == null ? -1 : helpers[j].lbds.getDataRefComparator().compare(df, helperDf);
                                if(compare <= 0) {
                                    notBigger ++;
                                }
                            } else {
                                int compare = helperDf == null ? -1 : helpers[j].lbds.getDataRefComparator().compare(helperDf, df);
                                if(compare <= 0) {
                                    notBigger ++;
                                }
                            }
                        }
                    }
                }
                if(notBigger > maxNotBigger) {
                    result = i;
                    maxNotBigger = notBigger;
                    resultMap = map;
                }
            }
        }
        // Aligns the other helpers with the winner: in ascending order a startRef moves forward to
        // the winner's position when that lies later, and in descending order an endRef moves back
        // when that lies earlier. Refs that are still null are left alone.
        if(result >= 0 && resultMap != null) {
            for(int j = 0; j < helpers.length; j ++) {
                if(result != j) {
                    DataReference df = (DataReference) resultMap.get(helpers[j].lbds.getID());
                    if(isAscend) {
                        if(helpers[j].startRef != null && helpers[j].lbds.getDataRefComparator().compare(df, helpers[j].startRef) > 0) {
                            helpers[j].startRef = (DataReference) resultMap.get(helpers[j].lbds.getID());
                        } 
                    } else {
                        if(helpers[j].endRef != null && helpers[j].lbds.getDataRefComparator().compare(df, helpers[j].endRef) < 0) {
                            helpers[j].endRef = (DataReference) resultMap.get(helpers[j].lbds.getID());
                        }
                    }
                }
            }
        }
        return result;
    }

    // Builds a new combined reference from mdf for the ids that have a helper. While a helper
    // still has records on the side being advanced, its mdf position is used, clamped to not
    // before its start (ascending) or not after its end (descending). Once that side is exhausted,
    // its first or last record is used instead. Ids with no helper or no resulting reference are
    // dropped.
    protected MultiLogBrowingDataReference updateMultiRef(MultiLogBrowingDataReference mdf, HashMap idsToHelper, boolean isAscend) {
        MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
        for(int i = 0; i < mdf.getIDsCount(); i ++) {
            MergeSearchHelper helper = (MergeSearchHelper) idsToHelper.get(mdf.getIDAt(i));
            if(helper != null) {
                DataReference df = isAscend ? helper.getEndDF() : helper.getStartDF();
                if(df != null) {
                    
                    // The helper reference only decides which branch is taken; the position itself
                    // comes from mdf.
                    df = mdf.getDataReferenceAt(i);

                    if(df != null) {    //time recently reached in each data source
                        if(isAscend) {  //ascending order
                            if(helper.lbds.getDataRefComparator().compare(df, helper.getStartDF()) < 0) {
                                df = helper.getStartDF();
                            }
                        } else {        //descending order
                            if(helper.lbds.getDataRefComparator().compare(df, helper.getEndDF()) > 0) {
                                df = helper.getEndDF();
                            } 
                        }
                    }
                } else { 
                    //no more records in data source on this side
                    //this means date of first or last record
                    df = isAscend ? helper.getStartDF() : helper.getEndDF();
                }
                // References and ids are added together only when a reference exists, so they stay
                // paired index for index.
                if(df != null) {
                    ref.addDataReference(df);
                    ref.addID(helper.lbds.getID());
                }
            }
        }
        ref.setSelectedIndex(-1);
        return ref;
    }
    
    // Uses the helpers' current start or end references, not their stored search info.
    protected MultiLogBrowingDataReference createMultiRef(MergeSearchHelper helpers[], boolean start) {
        return createMultiRef(helpers, start, false);
    }

    // Takes each helper's current start or end reference, or with isInfo the matching entry of its
    // stored end refs (0 for start, 1 for end). Helpers with no reference are left out, so the
    // result may hold fewer sources than helpers.
    protected MultiLogBrowingDataReference createMultiRef(MergeSearchHelper helpers[], boolean start, boolean isInfo) {
        MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
        for(int i = 0; i < helpers.length; i++) {
            DataReference df = null;
            if(isInfo) {
                LogSearchInfo info = helpers[i].results.getLogSearchInfo(helpers[i].lbds.getID());
                if(info != null && info.getEndRefs() != null) {
                    df = start ?  info.getEndRefs()[0] : info.getEndRefs()[1];
                }
            } else {
                df = start ? helpers[i].getStartDF() : helpers[i].getEndDF();
            }
            if(df != null) {
                ref.addDataReference(df);
                ref.addID(helpers[i].lbds.getID());
            }
        }

        ref.setStartOfRecordDataReference(true);
        ref.setSelectedIndex(-1); //there is no select index common for all datasources
        ref.setDataRefsCorrolated(false);
        return ref;
    }

    protected LinearBrowsingManager createLbm(SearchQuery searchQuery, String lbmId) {
        return createLbm(searchQuery, lbmId, false);
    }

    // Looks the manager up by id; any exception is logged and null is returned.
    protected LinearBrowsingManager createLbm(SearchQuery searchQuery, String lbmId, boolean loadDataSource) {
        LinearBrowsingManager result = null;
        try {
            result = SiteManagment.getInstance().getLogBrowserManager(lbmId, false, false, true);
        } catch (Exception e) {
            log.error("Failed to create linear browing manager " + lbmId, e);
        }
        return result;
    }

    //prefixes every word with "+" so that all words are required
    @Override
    public String updateAllWordsSearchTerm(String searchTerm) {
        // Example: "error  timeout" becomes "+error +timeout", because the tokenizer skips
        // repeated spaces; empty or all-space input returns an empty string.
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(searchTerm, " ");
        while(st.hasMoreTokens()) {
            sb.append((sb.length() == 0 ? "" : " ") + "+" + st.nextToken());
        }
        return sb.toString();
    }
    
    //convert search terms collection into search engine format
    @Override
    public SearchTermsCollection convertSearchTermsToSearcher(SearchTermsCollection termsCol) {
        // Uses the same target code as convertSearchTermToSearcher, so converting a collection and
        // converting a single term give the same format.
        return SearchTermsCoverter.convertSearchTerm(termsCol, SearchTerm.TERM_TYPE_FORMATTED);
    }
    
    //should be called to modify search term from general format into searcher specific format
    @Override
    public SearchTerm convertSearchTermToSearcher(SearchTerm searchTerm) {
        SearchTerm result = null;
        try {
            // On failure the term is logged without the exception and null is returned.
            result = SearchTermConverter.convertSearchTerm(searchTerm, SearchTerm.TERM_TYPE_FORMATTED);
        } catch (Exception e) {
            log.error("Failed to convert term " + searchTerm);
        }
        return result;
    }

    // Returns null when the proxy builder is disabled; otherwise the query runs on the remote
    // side. The default builder must be a ProxyDataBuilder or the cast throws.
    protected LogSearchResults search(LogSearchQuery lsq, LinearBrowsingManager lbm, ProxyLinearDataSource ds) {
        ProxyDataBuilder builder = (ProxyDataBuilder) lbm.getDefaultLinearDataBuilder();
        if(!builder.isEnabled()) {
            return null;
        }
        ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(builder.getComMgr(), builder.getRemoteLogId());
        // Overwrites the caller's manager ids so the query targets only the remote log; the change
        // stays on lsq after return.
        lsq.setLbmsIds(new String[] {builder.getRemoteLogId()});
        LogSearchResults logSearchResults = (LogSearchResults) searcher.search(lsq);

        //remote results carry the remote log id; put the local log id and name back
        replaceLbmIdInRemoteLogSearchResults(logSearchResults, builder.getRemoteLogId(), lbm.getId(), lbm.getName());

        return logSearchResults;
    }

    // Walks every top-level result; returns at once if the results or either id is null.
    protected void replaceLbmIdInRemoteLogSearchResults(LogSearchResults logSearchResults, String remoteLbmId, String lbmId, String lbmName) {
        if(logSearchResults == null || lbmId == null || remoteLbmId == null) {
            return;
        }
        List list = logSearchResults.getAllResults();
        if(list != null) {
            for(int i = 0; i < list.size(); i ++ ) {
                LogSearchResult lsr = (LogSearchResult) list.get(i);
                replaceLbmIdInRemoteLogSearchResults(lsr, remoteLbmId, lbmId, lbmName);
            }
        }
    }

    // Renames only results whose log id equals the remote id, then recurses into the over-time
    // sub-results so nested buckets get renamed too.
    protected void replaceLbmIdInRemoteLogSearchResults(LogSearchResult logSearchResult, String remoteLbmId, String lbmId, String lbmName) {
        String resultId = logSearchResult.getLogId();
        if(resultId != null && resultId.equals(remoteLbmId)) {
            logSearchResult.setLogId(lbmId);
            logSearchResult.setLogName(lbmName);
        }
        LogSearchResult overTimeResults[] = logSearchResult.getResultsOverTime();
        if(overTimeResults != null) {
            for(int i = 0; i < overTimeResults.length; i ++ ) {
                replaceLbmIdInRemoteLogSearchResults(overTimeResults[i], remoteLbmId, lbmId, lbmName);
            }
        }
    }
    
    // Null is never a regular expression and TERM_TYPE_REGEXP always is. TERM_TYPE_SEARCH_ENGINE and
    // TERM_TYPE_FORMATTED qualify only if the pattern is found anywhere in the term text, since find
    // rather than matches is used.
    public static boolean isRegExp(SearchTerm searchTerm) {
        if(searchTerm == null) {
            return false;
        }
        if(searchTerm.getTermType() == SearchTerm.TERM_TYPE_REGEXP) {
            return true;
        }
        
        //TERM_TYPE_SEARCH_ENGINE and TERM_TYPE_FORMATTED count as regular expressions only when the
        //pattern is found in the term
        if(searchTerm.getTermType() != SearchTerm.TERM_TYPE_SEARCH_ENGINE && searchTerm.getTermType() != SearchTerm.TERM_TYPE_FORMATTED) {
            return false;
        }
        Matcher m = isRegExpPattern.matcher(searchTerm.getTerm());
        return m.find();

    }

    // Converts the term with the default search adapter and formats it. A leading "*" or "?"
    // returns true whether or not the string has spaces, and so does STRING_TYPE_NUMBER.
    public static boolean isReformattingRequired(SearchTerm searchTerm) {
        SearchTerm luceneSearchTerm = SearchEngineManager.getInstance().getDefaultSearchAdapter().convertSearchTermToSearcher(searchTerm);
        String searchString = SearchTermConverter.getFormattedTerm(luceneSearchTerm);
        if(searchString.startsWith("*") || searchString.startsWith("?")) {
            if(searchString.indexOf(" ") == -1) {
                return true;
            }
            return true;
        }
        if(luceneSearchTerm.getStringType() == SearchTerm.STRING_TYPE_NUMBER) {
            return true;
        }
        return false;
    }
    
    protected DefaultHitCollector getDefaultHitCollector(Set resultSet, IndexSearcherWrapper searcher, IndexInfo indexInfo,LinearBrowsingManager lbm, boolean searchEngineSearch, LinearDataSource ds, int searchTermType, String searchString, boolean isNot) {
        // Only multi-segment searchers get a collector; any other searcher gets null.
        if(searcher instanceof MultiSegmentIndexSearcher){
            MultiSegmentDefaultHitCollector multiSegmentDefaultHitCollector = new MultiSegmentDefaultHitCollector(resultSet, (MultiSegmentIndexSearcher) searcher, indexInfo, lbm, searchEngineSearch, ds, searchTermType, searchString, isNot);
            if(lsq != null) {
                // Uses the state saved under this manager's id and limits the collector to the
                // segments that state lists as not completed. A missing or empty set leaves the
                // collector's default segments.
                HashMap<String, SearchState> ss = lsq.getSearchStates();
                if(ss != null) {
                    SearchState searchState = ss.get(lbm.getId());
                    if(searchState instanceof MultiSegmentSearchState) {
                        MultiSegmentSearchState multiSegmentSearchState = (MultiSegmentSearchState) searchState;
                        HashSet<String> segmentsToUse = multiSegmentSearchState.getNonCompletedSegments();
                        if(segmentsToUse != null && segmentsToUse.size() > 0) {
                            multiSegmentDefaultHitCollector.setSegmentsToUse(segmentsToUse);
                        }
                    }
                    
                }
            }
            multiSegmentDefaultHitCollector.setUpdateErrorOnIOFailure(updateSearchErrorOnIOFailure);
            return multiSegmentDefaultHitCollector;
        }
        return null;
    }
    
    // Passes -1, so each result is aligned to a step from its own start time.
    protected void mergeResultsOverTime(List<LogSearchResult> resultsOverTime, Collection<LogSearchResult> resultsOverTimeToMerge, long step) {
        mergeResultsOverTime(resultsOverTime, resultsOverTimeToMerge, step, -1L);
    }
    
    // Keys every result by its step-aligned start time in a TreeMap. Existing results are merged
    // among themselves first, then incoming ones either merge into the occupant of their key or
    // take a new key. Example: existing A and B with keys 100 and 200, incoming C and D with keys
    // 100 and 300; A absorbs C and the list becomes A, B, D. The first occupant of a key is
    // mutated in place.
    protected void mergeResultsOverTime(List<LogSearchResult> resultsOverTime, Collection<LogSearchResult> resultsOverTimeToMerge, long step, long queryStartTime) {
        // With null inputs or nothing incoming the list is left as is, so duplicate buckets
        // already in it are not merged.
        if(resultsOverTime == null || resultsOverTimeToMerge == null || resultsOverTimeToMerge.isEmpty()) {
            return;
        }
        StoreDataSourceComparator dsComp = StoreDataSourceComparator.DEFAULT_COMP;
        TreeMap<Long, LogSearchResult> bucketMap = new TreeMap<Long, LogSearchResult>();

        for(LogSearchResult existing : resultsOverTime) {
            // Only a positive query start time uses the anchored alignment; 0 and -1 both use the
            // unanchored form.
            long key = queryStartTime > 0 ? DateUtil.getStartTimeByStep(queryStartTime, existing.getStartTime(), step, cal()) : DateUtil.getStartTimeByStep(existing.getStartTime(), step, cal());
            LogSearchResult prev = bucketMap.get(key);
            if(prev != null) {
                prev.mergeLogSearchResult(existing, dsComp);
                continue;
            }
            bucketMap.put(key, existing);
        }

        for(LogSearchResult incoming : resultsOverTimeToMerge) {
            long key = queryStartTime > 0 ? DateUtil.getStartTimeByStep(queryStartTime, incoming.getStartTime(), step, cal()) : DateUtil.getStartTimeByStep(incoming.getStartTime(), step, cal());
            LogSearchResult existing = bucketMap.get(key);
            if(existing != null) {
                existing.mergeLogSearchResult(incoming, dsComp);
                continue;
            }
            bucketMap.put(key, incoming);
        }

        // Refills the same list rather than returning a new one, so callers that hold it see the
        // merged buckets in ascending time order.
        resultsOverTime.clear();
        resultsOverTime.addAll(bucketMap.values());
    }
	
	/**
	 * Lucene collector whose behaviour is chosen by flags set before the search. isRefKeySearch is
	 * checked first, then updateDocIdsSet (with or without maxDateStr, and with or without
	 * updateMarginalDocIdsSet); otherwise normal collection runs. Every doc id is shifted by
	 * docBase, so the ids it stores are global to the searcher's reader.
	 */
	/*
	 * 
	 * Collects search data and results and maintains data collection state, can
	 * be polled to determine search state and cancelled
	 * Lucene Collector for a single search, and the base of the multi-segment collector, which
	 * overrides most setters here to forward values to its per-segment children.
	 */
	public class DefaultHitCollector extends Collector implements Cloneable{
			
		int docBase;
		
		/**
		 * Progress counters read by getSearchPosition. While maxDoc stays at or below zero, the
		 * position reported is 0.
		 */
		int maxDoc = -1;
		int currDoc = -1;		
		/**
		 * Holds the LogSearchResult objects produced by the build methods. clear empties it and
		 * clone copies it.
		 */
		Set resultSet;		
		IndexSearcherWrapper searcher;
		String segmentId;
		IndexInfo indexInfo;
		LinearBrowsingManager lbm;
		boolean searchEngineSearch;
		boolean updateDocIdsSet = false;
		boolean updateMarginalDocIdsSet = false;
		boolean dateSearchExecuted = false;
		boolean isRefKeySearch = false;
		
		String minDateStr = null;
		String maxDateStr = null;
		long maxDate = -1;
		
		LinearDataSource ds;
		int searchTermType; 
		String searchString;
		boolean isNot = false;		
		
		/**
		 * Hits gathered in normal mode, each keyed by segmentId and global doc id.
		 * Buffer of raw hits holding doc id, segment, score, frequency and start time. It is
		 * swapped for a fresh buffer each time updateResultSet runs.
		 */
		CompactDocScores results = new CompactDocScores(64);
		/**
		 * Shadows the outer field. Date collection adds to it without a null check, so it must be
		 * assigned before that mode runs; in normal mode a non-null value limits hits to the
		 * documents it contains.
		 */
		DateSearchResults dateSearchResults = null;
		
		HashMap<Object, Object> resultsOverTime = new HashMap<Object, Object>();
		/**
		 * Window pair passed to createLogSearchResult, where -1 marks it as unset. resetForReuse
		 * restores both slots to -1.
		 */
		long[] lastWindow = new long[]{-1, -1};
		LogSearchResult lastLogSearchResult = null;
		
		TimeZone storedTimeZone;
		TimeZone lbmTimeZone;
		
		boolean searchCompleted = false;
		SearchState searchState = null;
		Comparator dsComp = null;
		boolean updateErrorOnIOFailure = false;
		
		HashMap<String, Object> dsNamesMap = new HashMap<String, Object>();
		
		boolean error = false;
		String message = null;
				
		/**
		 * Counts only the results added straight to resultSet, not those accumulated over time.
		 */
		int currResults = 0;
		/**
		 * Latest startDate seen so far and its doc id, tracked in the maxDateStr branch until a
		 * document ending after maxDate is found.
		 */
		long maxStartDate = -1;
		int maxStartDateDoc = -1;
		boolean maxStartDateDocFound = false;
		
		/**
		 * Guard flags that make each build run once per leaf; resetForReuse clears both.
		 */
		boolean complementaryResultSetUpdated = false;
		boolean resultSetUpdated = false;
		
		String minDate = null;
		
		/**
		 * Smallest start ref and largest last ref over all documents loaded in date collection,
		 * plus the doc id of the largest. They are updated before the ref and minimum-date filters
		 * run, so documents dropped by those filters still widen them.
		 */
		StoreDataReference minDateSearchDataRef = null;
		StoreDataReference maxDateSearchDataRef = null;
		int maxDateSearchDataRefDocId = -1;
		boolean updateMinDocIdForDateSearch = false;
		DocScore minDocForDateSearch = null;
		
		Query splitIpQuery = null;
		
		ScorerTimeRangeFilter scorerTimeRangeFilter;
		
		SearchTermWrapper searchTermWrapper;
		
		/**
		 * Per-segment doc values used to look up a hit's start time when collect is given -1;
		 * while this is null, the start time stays -1.
		 */
		private DocValues.Source dvSource = null;
			
		public DefaultHitCollector(Set resultSet, IndexSearcherWrapper searcher, IndexInfo indexInfo, LinearBrowsingManager lbm, boolean searchEngineSearch, LinearDataSource ds,
				   int searchTermType, String searchString, boolean isNot){

			this.resultSet = resultSet;
			this.searcher = searcher;
			
			// Only segment searchers carry a segment id. For other searchers segmentId stays null,
			// and the same-segment doc id bound in collect then never applies.
			if(searcher instanceof SegmentIndexSearcher)
				segmentId = ((SegmentIndexSearcher)searcher).getSegmentId();
				
			this.indexInfo = indexInfo;
			this.lbm = lbm;
			this.searchEngineSearch = searchEngineSearch;
			this.ds = ds;
			this.searchTermType = searchTermType;
			this.searchString = searchString;
			this.isNot = isNot;
			
			init();
		}
		
		protected void init(){
			
			// Time zones are taken only from a segment searcher that has a browsing manager;
			// otherwise both stay null.
			if(searcher instanceof SegmentIndexSearcher && lbm != null){
				SegmentIndexSearcher segmentIndexSearcher = (SegmentIndexSearcher)searcher;				
        		storedTimeZone = segmentIndexSearcher.getStoredTimeZone();
        		lbmTimeZone = segmentIndexSearcher.getLbmTimeZone();
			}
			
			dsComp = new StoreDataSourceComparator();							
		}
				
		/**
		 * Returns -1 rather than 0 when no result set was given, so callers can tell a missing set
		 * from an empty one.
		 */
		protected long getResultSetSize(){
			if(resultSet != null)
				return resultSet.size();
			
			return -1;
		}
		
		@Override
		public void collect(int doc) {
			// Plain Lucene hits carry no frequency, so -1 is passed and the start time is resolved
			// from doc values.
			collect(doc, -1);						
		}
		
		public int getDocBase() {
			return docBase;
		}
		
		public int getMaxDoc() {
			return maxDoc;
		}
		
		public void setMaxDoc(int maxDoc) {
			this.maxDoc = maxDoc;
		}
		
		/**
		 * Expands one document into a hit per time slot. Start times are sorted ascending, and
		 * each slot reports its number of matched records as the frequency; slots keyed by
		 * Long.MAX_VALUE or holding no records are skipped, and a null or empty map collects
		 * nothing. For example, slots {200:{1,4}, 100:{7}} give collect(doc,100,1) and then
		 * collect(doc,200,2).
		 */
		public void collect(int doc, HashMap<Long, HashSet<Integer>> matchedRecordsSlots){
			if(matchedRecordsSlots != null && matchedRecordsSlots.size() > 0){
				
				List<Long> startTimes = new ArrayList<Long>(matchedRecordsSlots.keySet());
				Collections.sort(startTimes);
				
				for(int i=0; i < startTimes.size(); i++){
					Long startTime = startTimes.get(i);
					
					HashSet<Integer> matchedRecords = matchedRecordsSlots.get(startTime);
					
					if(startTime != null && startTime != Long.MAX_VALUE
							&& matchedRecords != null &&
							matchedRecords.size() > 0){
						collect(doc, startTime, matchedRecords.size());
					}
				}
				
			}
		}

		public void collect(int doc, long freq){
			collect(doc, -1, freq);			
		}						
		
		public void collect(int doc, long startTime, long freq) {
			
			// A start time of -1 means unknown. It is looked up before doc is shifted by docBase,
			// so the doc values lookup uses the unshifted id.
			if(startTime == -1)
				if(dvSource != null)
					startTime = dvSource.getInt(doc);
							
			doc += docBase;
			
			boolean isMinRefResult = false;
			boolean isMaxRefResult = false;
			
			// Reference-key mode only records where the hit lies and adds nothing to any result;
			// each hit overwrites the previous one, so the last hit collected wins.
			if(isRefKeySearch){
				maxDataRefSegmentId = getSegmentId();
				maxDataRefDocId = doc;
				
				return;				
			}
			
			StoreDataReference startRef = null;
			StoreDataReference lastRef = null;
			
			if(updateDocIdsSet){												
				
				// With a maximum date set, this branch scans for the first document whose endDate
				// passes maxDate. Once that document is recorded, maxStartDateDocFound turns every
				// later hit into a no-op.
				if(maxDateStr != null){
					
					if(!maxStartDateDocFound){
						try{
							Document docu = searcher.getIndexReader().document(doc, selectorDates);																						
							String startDate = docu.get("startDate");
							String endDate = docu.get("endDate");
							
							if(maxDataRef != null){
								
								String startRefKey = docu.get("startRefKey");
								startRef = (StoreDataReference)StoreDataReference.createInstanceFromKey(startRefKey);
								
								String lastRefKey = docu.get("lastRefKey");
								lastRef = (StoreDataReference)StoreDataReference.createInstanceFromKey(lastRefKey);							
															
								// A document starting before maxDataRef is skipped when there is
								// no lower bound, or when its last ref passes minDataRef.
								if(startRef != null && 
										dsComp.compare(startRef, maxDataRef) < 0 && 
										(minDataRef == null|| dsComp.compare(lastRef, minDataRef) > 0))
									return;								
							}

							if(startDate != null && startDate.length() > 0){
								
							    long startDateLong =  Long.parseLong(startDate);
							    
								// The end-date check also needs maxDate above zero, so with
								// maxDate at -1 only the latest-start tracking runs. With maxDate
								// 1000, a document with endDate 1200 is added and ends the scan,
								// while one with endDate 900 is not. A non-numeric date throws and
								// is only logged.
								if(maxStartDate == -1 || startDateLong > maxStartDate){
									maxStartDate = startDateLong;
									maxStartDateDoc = doc;									
								}

								if(endDate != null && endDate.length() > 0 && (maxDate > 0)){
									
								    long endDateLong = Long.parseLong(endDate);
									  
										if(endDateLong > maxDate){
											
											dateSearchResults.addResultDocument(doc, docBase);
											maxStartDateDocFound = true;
										}
								}										
							}
						}catch(Exception e){
							log.error("Failed to get document "+doc, e);				
						}
					}					
				}else{					
					
					// Main date collection: load the document's dates and refs, filter it, then
					// add it to dateSearchResults with flags saying whether it was kept because of
					// the min bound or the max bound.
					if(!updateMarginalDocIdsSet){
						
						try{
													
							// In the segment where the reference-key hit was found, documents
							// before that hit are skipped.
							if(maxDataRefSegmentId != null && 
								maxDataRefSegmentId.equals(getSegmentId()) &&
								maxDataRefDocId > 0 && 
								doc < maxDataRefDocId){
								
								return;	
							}
							
							// Without a reader, the hit is dropped without logging.
							IndexReader reader = searcher == null ? null : searcher.getIndexReader();
								
								if(reader == null)
									return;
								
								Document docu = reader.document(doc, selectorDates);
								
								String startDate = docu.get("startDate");
								String endDate = docu.get("endDate");
						
								String startRefKey = docu.get("startRefKey");
								startRef = (StoreDataReference)StoreDataReference.createInstanceFromKey(startRefKey);
								
								if(startRef != null){									
									if(minDateSearchDataRef == null || dsComp.compare(startRef, minDateSearchDataRef) < 0)															
										minDateSearchDataRef = startRef;
								}
																		
								String lastRefKey = docu.get("lastRefKey");
								lastRef = (StoreDataReference)StoreDataReference.createInstanceFromKey(lastRefKey);					
															
								if(lastRef != null){									
									if(maxDateSearchDataRef == null || dsComp.compare(lastRef, maxDateSearchDataRef) > 0){									
										maxDateSearchDataRef = lastRef;
										maxDateSearchDataRefDocId = doc;
									}
								}
								
								// Keeps the lowest loaded doc id as a DocScore with score -1 and
								// this hit's frequency and start time.
								if(updateMinDocIdForDateSearch){
									if(minDocForDateSearch == null ||
									   doc < minDocForDateSearch.docId)
										minDocForDateSearch = new DocScore(searchString, segmentId, doc, -1, freq, startTime);								
								}																							
								
								// A document starting before minDataRef is kept and flagged as a
								// min-ref result. Otherwise, a document whose last ref is not past
								// maxDataRef is dropped, and any remaining one is flagged as a
								// max-ref result. With min at position 10 and max at 50: a start
								// of 5 gives a min result, a last ref of 40 is dropped, and a last
								// ref of 60 gives a max result.
								if((maxDataRef != null || minDataRef != null) && lastRef != null){									
													
									if(startRef != null && minDataRef != null && (dsComp.compare(startRef, minDataRef) < 0))
										isMinRefResult = true;
									else if(dsComp.compare(lastRef, maxDataRef) <= 0){																		
										return;
									}else
										isMaxRefResult = true;
								}
								
								// End dates are compared with the minimum date as strings, so the
								// stored form must sort lexically in time order for this filter to
								// hold.
								if(getMinDateStr() != null && getMinDateStr().length() > 0 && endDate != null && endDate.length() > 0 && endDate.compareTo(getMinDateStr()) < 0)
									return;
							
						}catch(Exception e){
							log.error("Failed to get document "+doc, e);
						}
						
						// This line is also reached after a caught failure, because the add sits
						// outside the try; the flags then keep the values they had when the
						// failure occurred. Only the returns above keep a hit out.
						DateSearchResult dsr = dateSearchResults.addResultDocument(doc, docBase);
						dsr.setMinRefResult(isMinRefResult);
						dsr.setMaxRefResult(isMaxRefResult);																																					
					}else{
						
						// In marginal mode the hit itself is not recorded; a marginal
						// DateSearchResults is only created, on first use, and attached to the
						// shared results.
						DateSearchResults marginalDateSearchResults = dateSearchResults.getMarginalDateSearchResults();
															
						if(marginalDateSearchResults == null){
							marginalDateSearchResults = new DateSearchResults();							
							dateSearchResults.setMarginalDateSearchResults(marginalDateSearchResults);
						}
					}
				}
			}else{
								
				// Normal mode: when a date search ran, only documents it accepted are added, with
				// the inverse of searchEngineSearch passed to contains. startRef and lastRef are
				// always null on this path.
				currDoc = doc;
				
				boolean addToResult = (dateSearchResults == null || dateSearchResults.contains(doc, !searchEngineSearch));
									    
				if(addToResult)
					results.addOrMerge(segmentId, doc, -1, freq, startTime, false, startRef, lastRef);
			}
		}
		
		@Deprecated
		protected boolean updateResultSet(DocScore docScore) {			

			Document doc = null;

			String searchString = docScore.searchString;

			// Loads the document for a single DocScore and adds the result it yields. It returns
			// false when no searcher is available or the load fails, and the failure also sets
			// error.
			HashSet<String> selector = selectorUpdateResults;
			if (!DOC_SCORES_USE_GLOBAL_SELECTOR) {
				selector = ZalmerioUtil.newHashSet(
						new String[] {"path", "fileName", "startRefKey", "lastRefKey", "length",
								"startTimeLong", "steps", "fileNameVersion"}
						);
			}
			
			String docScoreSegmentId = null;
			
			String lastSegmentId = null;
			IndexSearcherWrapper searcher = null;
			
			docScoreSegmentId = docScore.getSegmentId();

			try {

				// update the result
				if (docScoreSegmentId == null) {
					searcher = this.searcher;
				} else {
					if (lastSegmentId == null || !docScoreSegmentId
							.equals(lastSegmentId)) {
						searcher = getSearcher(docScoreSegmentId);
						lastSegmentId = docScoreSegmentId;
					}
				}

				if (searcher == null) {					
					
					return false;
				}
				
				
				doc = searcher.getIndexReader()
						.document(docScore.docId, selector);
				
			} catch (Exception e) {

				log.error("Failed to update result set for query "
						+ searchString + " in log " + lbm.getName() + " ("
						+ lbm.getId() + ") " + "and segment " + docScoreSegmentId, e);

				error = true;
				
				return false;
			}

			LogSearchResult result = createLogSearchResult(doc, docScore,
					indexInfo.indexDate, dsNamesMap, resultsOverTime,
					lbm, searchEngineSearch, ds, searchTermType,
					lastWindow, segmentId, lastLogSearchResult,
					results,
					storedTimeZone, lbmTimeZone);

			if (result != null) {

				// In over-time search-engine mode, results are gathered inside resultsOverTime
				// rather than being added here. lastLogSearchResult is still advanced in that
				// mode.
				if (!searchEngineSearch
						|| !lsq.isGetOverTimeResults()) {
					currResults++;
					resultSet.add(result);

				}

				lastLogSearchResult = result;

			}
			return true;
		}

		/**
		 * A null or empty array leaves this collector unchanged. Otherwise each collector's
		 * results are folded in, in array order.
		 */
		public void merge(DefaultHitCollector[] hitCollectors) {

			if (hitCollectors != null && hitCollectors.length > 0) {
				for (int i = 0; i < hitCollectors.length; i++) {
					addResults(hitCollectors[i]);
				}
			}
		}

		public void addResults(DefaultHitCollector dhc) {

			// In date-search mode, only the other collector's date results are merged, keyed by
			// its segment id, and only if this collector holds date results. Otherwise its raw
			// hits are appended to this buffer.
			if (updateDocIdsSet) {

				if (dateSearchResults != null) {

					dateSearchResults.addDateSearchResults(dhc.segmentId,
							dhc.dateSearchResults);
				}

			} else {
				
				results.addAll(dhc.results);

			}

		}

		/**
		 * Acts only when a candidate document is recorded and not yet marked found. The candidate
		 * is added to the date results when it is the reader's last document, or when the next
		 * document's startDate is later than maxStartDate. For example, with maxStartDate 500 and
		 * the next startDate 600, it is added. With the next startDate 400, it is not.
		 */
		public void updateDateSearchResultsForMaxDateSearch() {

			if (maxStartDateDoc != -1 && !maxStartDateDocFound) {

				IndexReader reader = searcher.getIndexReader();
				int maxDoc = reader.maxDoc();

				if (maxStartDateDoc < maxDoc - 1) {

					// painful need to check if next record in current values

					try {

						int docId = maxStartDateDoc + 1;

						Document doc = reader.document(docId, selectorDates);

						if (doc != null) {

							String startDate = doc.get("startDate");

							if (startDate != null && startDate.length() > 0) {

								// A non-numeric startDate throws here. The exception is caught
								// below and logged, and the candidate is not added.
								long startDateLong = Long.parseLong(startDate);

								if (startDateLong > maxStartDate) {
									dateSearchResults
											.addResultDocument(maxStartDateDoc);

								}
							}
						}

					} catch (Exception e) {
						log.error("Failed to get document "
								+ (maxStartDateDoc + 1), e);
					}

				} else {
					dateSearchResults.addResultDocument(maxStartDateDoc);
				}

			}

		}

		/**
		 * Builds the result set from the collected raw hits, once per update.
		 */	
		 protected boolean updateResultSet() {
			
		    if (resultSetUpdated) {
		        return true;
		    }
		    
		    
		    // The flag is set before the work starts. So after a failed build, later calls return
		    // true without trying again until resetForReuse clears the flag.
		    resultSetUpdated = true;

		    // swap the collected hits for a fresh buffer
		    CompactDocScores rawHits = results;
		    
		    // The collected hits are kept in rawHits. The field gets a new buffer of at least 64
		    // slots, or the old size if larger, and that new buffer is what createLogSearchResult
		    // receives below.
		    results = new CompactDocScores(Math.max(64, rawHits.size()));

		    // ensure hits are sorted by segment and doc id
		    if (rawHits.size() > 1 && !rawHits.isSortedBySegmentAndDocId()) {
		    	rawHits.sortBySegmentAndDocId();
		    }
		    	
		    

		    HashSet<String> selector = DOC_SCORES_USE_GLOBAL_SELECTOR
		            ? selectorUpdateResults
		            : ZalmerioUtil.newHashSet(new String[] {
		                    "path", "fileName", "startRefKey", "lastRefKey",
		                    "length", "startTimeLong", "steps", "fileNameVersion"});

		    String lastSegmentId = null;
		    IndexSearcherWrapper currentSearcher = null;

		    for (int i = 0; i < rawHits.size(); i++) {

		        int docId = rawHits.getDocId(i);
		        String segId = rawHits.getSegment(i);
		        
		        Document doc = null;		        
		        


		        try {                    
		            // A hit with no segment id is read through the collector's own searcher.
		            if (segId == null) {
		                currentSearcher = searcher;
		            } else if (lastSegmentId == null || !segId.equals(lastSegmentId)) {
		                currentSearcher = getSearcher(segId);
		                lastSegmentId = segId;
		            }
		            
		            if (currentSearcher != null) {

		                doc = currentSearcher.getIndexReader().document(docId, selector);
		                
		                if (doc != null) {

		                    DocScore temp = new DocScore(searchString, segId, docId, rawHits.getScore(i),
		                    		rawHits.getFrequency(i), rawHits.getStartTime(i));
		                			 

							String _stepsStr = doc.get("steps");
							String _startStr = doc.get("startTimeLong");
							
							// The string "-1" marks a missing value, so the end time is set only
							// when both fields hold real numbers. For example, start 1000 and
							// steps 60 give an end time of 1060.
							if (_startStr != null && !_startStr.isEmpty() && !_startStr.equals("-1")
									&& _stepsStr != null && !_stepsStr.isEmpty() && !_stepsStr.equals("-1")) {
								
								try {
									long _start = Long.parseLong(_startStr);
									long _steps = Long.parseLong(_stepsStr);
									long endTime = _start + _steps;
									temp.setEndTime(endTime);
								} catch (NumberFormatException nfe) {
									
								}
							}
							
		                    LogSearchResult result = createLogSearchResult(
		                    		doc, temp,
		                            indexInfo.indexDate, dsNamesMap, resultsOverTime, lbm,
		                            searchEngineSearch, ds, searchTermType,
		                            lastWindow, segId, lastLogSearchResult, results,
		                            storedTimeZone, lbmTimeZone);

		                    if (result != null) {
		                        // In search-engine over-time mode, results build up in
		                        // resultsOverTime and are added all at once after the loop.
		                        if (!searchEngineSearch || !lsq.isGetOverTimeResults()) {
		                            currResults++;
		                            resultSet.add(result);
		                        }
		                        lastLogSearchResult = result;
		                    }
		                    
		                }
		            }
		            
		        } catch (Exception e) {
		            log.error("Failed to update result set for query " + searchString
		                    + " in log " + lbm.getName() + " (" + lbm.getId() + ") segment " + segId, e);
		            // Any failure stops the whole build. Results already added stay in resultSet,
		            // and error is set for hasError.
		            error = true;
		            return false;
		        }
		    }
		    	
		    
		    if (searchEngineSearch && lsq.isGetOverTimeResults()) {
		        resultSet.addAll(resultsOverTime.values());
		    }

		    return true;
		}
		   /**
		    * Resets the collector so it can be reused by another segment.
		    */
		   protected void resetForReuse() {
			   
			   // Keeps the new buffer at least as large as the last one had grown. For example,
			   // 200 previous hits give a capacity of 200, while 10 give 64.
			   int prevCap = results != null ? results.size() : 64;
			   
			   results = new CompactDocScores(Math.max(64, prevCap));
		       lastLogSearchResult = null;
		       lastWindow[0] = -1;
		       lastWindow[1] = -1;
		       resultSetUpdated = false;
		       complementaryResultSetUpdated = false;
		       // the results of the leaf searched before were taken by its parent term
		       resultSet.clear();
		   }

		
		/**
		 * Returns the collector's own searcher whatever segment id is passed, so every hit is read
		 * through the same reader here.
		 */
		protected IndexSearcherWrapper getSearcher(String segmentId) {
			return searcher;
		}

		/**
		 * write results which don't match queried doc , used for NOT queries
		 */
		protected boolean updateComplementaryResultSet() {

			if (complementaryResultSetUpdated) {
				return true;
			}

			// This path uses a fresh local map and window instead of the collector's
			// resultsOverTime and lastWindow fields.
			HashMap<Object, Object> resultsOverTime = new HashMap<Object, Object>();

			long[] lastWindow = new long[] { -1, -1 };

			IndexReader reader = searcher == null ? null
					: searcher.getIndexReader();

			// With no searcher or reader, the method returns false and the done flag is left
			// unset.
			if (reader == null) {
				return false;
			}

			Bits liveDocs = MultiFields.getLiveDocs(reader);

			try {

				int maxDoc = reader.maxDoc();

				// complementary queries enumerate the full segment doc space
				CompactDocScores rawHits = results;
				// The fast path needs every buffer entry to be a single document. If any entry is
				// a range, the hits are expanded into DocScore objects and the legacy loop is used
				// instead.
				boolean allSingleDoc = true;
				for (int mi = 0; mi < rawHits.size(); mi++) {
					if (!rawHits.isSingleDoc(mi)) { allSingleDoc = false; break; }
				}
				if (!allSingleDoc) {
					// range entries: materialize the hits and build a doc id map
					log.error("updateComplementaryResultSet: raw buffer contains range "
							+ "entries \u2014 falling back to materialized path. "
							+ "Log: " + (lbm != null ? lbm.getId() : "NA"));
					List<DocScore> resultSnapshot = rawHits.toDocScoreList();

					HashMap<Integer, DocScore> legacyMap =
							new HashMap<Integer, DocScore>(resultSnapshot.size() * 2 + 1);
					for (DocScore ds : resultSnapshot) {
						legacyMap.put(ds.getDocId(), ds);
					}
					return updateComplementaryResultSetLegacy(
							reader, liveDocs, maxDoc, legacyMap, resultsOverTime, lastWindow);
				}
				// O(1) per-doc lookup — build matchedDocs map once, O(1) get per doc
				HashMap<Integer, Integer> matchedMap =
						new HashMap<Integer, Integer>(rawHits.size() * 2 + 1);
				// a document hit in several time slots has one entry per slot: its matched
				// records are their sum
				HashMap<Integer, Long> matchedFreqs = new HashMap<Integer, Long>(rawHits.size() * 2 + 1);
				HashMap<Integer, HashMap<Long, Long>> matchedSlots = new HashMap<Integer, HashMap<Long, Long>>(rawHits.size() * 2 + 1);
				for (int mi = 0; mi < rawHits.size(); mi++) {
					matchedMap.putIfAbsent(rawHits.getDocId(mi), mi);
					matchedFreqs.merge(rawHits.getDocId(mi), rawHits.getFrequency(mi), Long::sum);
					matchedSlots.computeIfAbsent(rawHits.getDocId(mi), d -> new HashMap<Long, Long>()).merge(rawHits.getStartTime(mi), rawHits.getFrequency(mi), Long::sum);
				}
				// Walks every document in the reader. Deleted documents are skipped, as are those
				// the date results exclude, when date results exist. A null liveDocs means no
				// document is deleted.
				for (int i = 0; i < maxDoc; i++) {
					if ((liveDocs == null || liveDocs.get(i))
							&& (dateSearchResults == null
								|| dateSearchResults.contains(i, !searchEngineSearch))) {
						Document doc = reader.document(i);

						if (doc == null) {
							continue;
						}
						String numRecordsStr = doc.get("numRecords");
						int numRecords = -1;
						// A missing or unparseable numRecords leaves -1. An unmatched document
						// then gets a frequency of -1 and is skipped at the hitFreq check.
						if (numRecordsStr != null && !numRecordsStr.isEmpty()) {
							try {
								numRecords = Integer.parseInt(numRecordsStr);
							} catch (Throwable t) {
								log.error("Failed to parse numRecords "
										+ numRecordsStr, t);
							}
						}
						numRecords = getRecordsInTimeRange(doc, numRecords);
						Integer rawIdx = matchedMap.get(i);
						String hitSearchString;
						float hitScore;
						long hitFreq;
						int hitDocId;
						// An unmatched document counts all its records, with score 1 and an empty
						// search string. A matched one counts the records left after the hits. For
						// example, 10 records with 3 hits give 7.
						if (rawIdx == null) {
							hitSearchString = ""; hitScore = 1f;
							hitFreq = numRecords; hitDocId = i;
						} else {
							hitSearchString = searchString;
							hitScore = rawHits.getScore(rawIdx);
							hitFreq = numRecords - matchedFreqs.get(i);
							hitDocId = rawHits.getDocId(rawIdx);
						}
						// A frequency of zero or less produces no result. For example, a document
						// whose 10 records all matched gives 10 - 10 = 0 and is skipped. Blocks
						// that know their records' times give one result per record time, as
						// the record queries do.
						for (Map.Entry<Long, Long> slot : getComplementSlots(doc, hitFreq, matchedSlots.get(i)).entrySet()) {
						if (slot.getValue() > 0) {
							DocScore docScoreComp = new DocScore(
									hitSearchString, segmentId, hitDocId,
									hitScore, slot.getValue(), slot.getKey());
							LogSearchResult result = createLogSearchResult(
									doc, docScoreComp,
									indexInfo.indexDate, dsNamesMap,
									resultsOverTime, lbm, searchEngineSearch, ds,
									searchTermType, lastWindow, segmentId,
									lastLogSearchResult, results,
									storedTimeZone, lbmTimeZone);
							if (result != null) {
								if (!searchEngineSearch
										|| !lsq.isGetOverTimeResults()) {
									currResults++;
									resultSet.add(result);
								}
								lastLogSearchResult = result;
							}
						}
						}
					}
				}

					if (searchEngineSearch && lsq.isGetOverTimeResults()) {
						resultSet.addAll(resultsOverTime.values());
					}

			} catch (IOException e) {
				log.error("Failed to get max doc for "
						+ (lbm != null ? lbm.getName() : "NA"), e);
				error = true;
				return false;
			}

			// Reached only when the walk finished without an IOException.
			complementaryResultSetUpdated = true;

			return true;
		}

		private boolean updateComplementaryResultSetLegacy(
				IndexReader reader, Bits liveDocs, int maxDoc,
				HashMap<Integer, DocScore> map,
				HashMap<Object, Object> resultsOverTime, long[] lastWindow)
				throws IOException {
			// Same walk as the fast path, but matched hits are looked up as DocScore objects keyed
			// by doc id.
			for (int i = 0; i < maxDoc; i++) {
				if ((liveDocs == null || liveDocs.get(i))
						&& (dateSearchResults == null
							|| dateSearchResults.contains(i, !searchEngineSearch))) {
					Document doc = reader.document(i);
					if (doc == null) continue;
					String numRecordsStr = doc.get("numRecords");
					int numRecords = -1;
					if (numRecordsStr != null && !numRecordsStr.isEmpty()) {
						try {
							numRecords = Integer.parseInt(numRecordsStr);
						} catch (Throwable t) {
							log.error("Failed to parse numRecords "
									+ numRecordsStr, t);
						}
					}
					numRecords = getRecordsInTimeRange(doc, numRecords);
					DocScore docScore = map.get(i);
					String hitSearchString;
					float hitScore;
					long hitFreq;
					int hitDocId;
					// Counts are worked out as in the fast path: the whole numRecords for an
					// unmatched document, or numRecords minus the hit frequency for a matched one.
					if (docScore == null) {
						hitSearchString = ""; hitScore = 1f;
						hitFreq = numRecords; hitDocId = i;
					} else {
						hitSearchString = docScore.searchString;
						hitScore = docScore.score;
						hitFreq = numRecords - docScore.frequency;
						hitDocId = docScore.docId;
					}
					if (hitFreq > 0) {
						DocScore docScoreComp = new DocScore(
								hitSearchString, segmentId, hitDocId,
								hitScore, hitFreq, -1L);
						LogSearchResult result = createLogSearchResult(
								doc, docScoreComp,
								indexInfo.indexDate, dsNamesMap,
								resultsOverTime, lbm, searchEngineSearch, ds,
								searchTermType, lastWindow, segmentId,
								lastLogSearchResult, results,
								storedTimeZone, lbmTimeZone);
						if (result != null) {
							if (!searchEngineSearch
									|| !lsq.isGetOverTimeResults()) {
								currResults++;
								resultSet.add(result);
							}
							lastLogSearchResult = result;
						}
					}
				}
			}
				if (searchEngineSearch && lsq.isGetOverTimeResults()) {
					resultSet.addAll(resultsOverTime.values());
				}
			complementaryResultSetUpdated = true;
			return true;
		}

		/**
		 * The block's records that a NOT leaf counts, by record time: those inside the time range
		 * the record queries keep to, less the matched ones (by their times). {-1: hitFreq} for a
		 * block without its records' times.
		 */
		protected Map<Long, Long> getComplementSlots(Document doc, long hitFreq, Map<Long, Long> matchedByTime) {
			LinkedHashMap<Long, Long> slots = new LinkedHashMap<Long, Long>();
			String recordTimes = doc.get("recordTimes");
			if (recordTimes == null || recordTimes.isEmpty()) {
				slots.put(-1L, hitFreq);
				return slots;
			}
			DateSearchResults searchDateResults = DefaultSearcher.this.dateSearchResults;
			ScorerTimeRangeFilter timeRange = searchDateResults == null || !DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS ? null : searchDateResults.getScorerTimeRangeFilter();
			for (String time : recordTimes.split(" ")) {
				long t = Long.parseLong(time);
				if (t == -1 || timeRange == null || timeRange.accept(t)) {
					slots.merge(t, 1L, Long::sum);
				}
			}
			if (matchedByTime != null) {
				for (Map.Entry<Long, Long> matched : matchedByTime.entrySet()) {
					slots.computeIfPresent(matched.getKey(), (t, count) -> count - matched.getValue());
				}
			}
			return slots;
		}

		/**
		 * The records of the block inside the time range the record queries keep to (that of the
		 * date search, when one ran): numRecords without one or without the block's record times.
		 */
		protected int getRecordsInTimeRange(Document doc, int numRecords) {
			// the search's date results carry the range; a segment's own ones do not
			DateSearchResults searchDateResults = DefaultSearcher.this.dateSearchResults;
			ScorerTimeRangeFilter timeRange = searchDateResults == null || !DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS ? null : searchDateResults.getScorerTimeRangeFilter();
			String recordTimes = doc.get("recordTimes");
			if (timeRange == null || recordTimes == null || recordTimes.isEmpty()) {
				return numRecords;
			}
			int count = 0;
			for (String time : recordTimes.split(" ")) {
				long t = Long.parseLong(time);
				if (t == -1 || timeRange.accept(t)) {
					count++;
				}
			}
			return count;
		}

		public void updateDateSearchDataRefs() {

		}

		public void updateResults() {

			// Set first, so getSearchPosition reports 1.0 even if the build that follows fails.
			searchCompleted = true;

			// NOT queries build results from documents outside the hits. Results are streamed only
			// when the chosen build returns true.
			if (isNot) {
				
				if (updateComplementaryResultSet()) {

					streamResults();
				}

			} else {
				if (updateResultSet()) {
					streamResults();
				}
			}
		}

		public double getSearchPosition() {
		    if (searchCompleted) return 1.0;
		    if (maxDoc > 0) {
		        // For example, currDoc 250 with maxDoc 1000 gives 0.25.
		        return (double) currDoc / (double) maxDoc;
		    }
		    return 0.0;
		}

		protected void streamResults() {
						
			
			// Nothing is sent unless an updater exists, lower-level updates are allowed, and
			// resultSet holds at least one result.
			if (lsq.getUpdater() != null && lsq.isAllowLowerLevelUpdate()
					&& resultSet != null && resultSet.size() > 0) {

				DocScores docScores = new DocScores(lbm.getId());

				// Raw hits are attached only when the query keeps doc score lists, and only when
				// records are limited to search results or a real search string other than "*" is
				// in use.
				if (lsq.isKeepDocScoresList() && results != null
						&& (LIMIT_RECORDS_TO_SEARCH_RESULTS || (searchString != null
								&& !searchString.equals("*")))) {
					// add doc scores list for future search buffer steps,
					// not for regular browsing with no search criteria
					docScores = new DocScores(lbm.getId(), results);
				}

				List<LogSearchResult> list = new ArrayList<LogSearchResult>(resultSet);

				long freq = 0;

				if (list.size() == 1) {

					freq = list.get(0).getSearchTermFrequency();

				}
				
				// The merged list replaces the copy of resultSet before it is wrapped with the
				// index timestamps, doc scores and search state.
				list = mergeLogSearchResults(list);
				
				LogSearchResults results = new LogSearchResults();
				
				results.setLastIndexed(indexInfo.lastIndexed);
				results.setCreatedIndexed(indexInfo.indexCreated);
				results.setList(list);
				results.setDocScores(docScores);
				results.setSearchState(searchState);
				updateLogSearchResults(results);

				lsq.getUpdater().update(results);

			}

		}

		protected void updateDocScores(DocScores docScores) {
			
		}
		
		public boolean hasError() {
			return error;
		}

		public void updateError(String message) {
			this.error = true;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Empties resultSet and clears the error state. The raw hit buffer and the guard flags are
		 * left as they are.
		 */
		protected void clear() {
			resultSet.clear();
			error = false;
			message = null;
		}

		// update stop criteria
		public boolean isCanceled() {
			return isCancel;
		}

		@Override
		public Object clone() {

			DefaultHitCollector result = null;

			try {

				// super.clone copies fields shallowly. The fields below are then replaced so that
				// each clone has its own result set, maps and window while sharing the reader.
				result = (DefaultHitCollector) super.clone();

				// completely new clones
				result.resultSet = new HashSet(resultSet);
				// Clones begin with no raw hits. Their hits come back into the parent through
				// addResults.
				result.results = new CompactDocScores(64); // clones start with empty results

				// clone, do not create new - used for filter search
				result.dateSearchResults = dateSearchResults;
				result.searcher = searcher;

				result.dsNamesMap = new HashMap<>(dsNamesMap);
				result.resultsOverTime = new HashMap<>(resultsOverTime);
				result.lastWindow = new long[] { lastWindow[0], lastWindow[1] };
				result.lastLogSearchResult = null;

			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone DefaultHitCollector", e);
			}

			return result;

		}
		public boolean isUpdateDocIdsSet() {
			return updateDocIdsSet;
		}

		/**
		 * Also marks the date search as executed. If this collector has no date results yet, date
		 * collection (updateDocIdsSet) creates them once, filling in the query's start time, end
		 * time and steps when a query is set; empty ones would let no hit of a later leaf through.
		 */
		public void setUpdateDocIdsSet(boolean updateDocIdsSet) {
			this.updateDocIdsSet = updateDocIdsSet;
			this.dateSearchExecuted = true;
			if (dateSearchResults == null && updateDocIdsSet) {
				dateSearchResults = new DateSearchResults();
				if (lsq != null) {
					dateSearchResults.setQueryStartTime(lsq.getStartTime());
					dateSearchResults.setQueryEndTime(lsq.getEndTime());
					dateSearchResults.setSteps(lsq.getSteps());
				}
			}

		}

		public void setUpdateMarginalDocIdsSet(boolean updateMarginalDocIdsSet) {
			this.updateMarginalDocIdsSet = updateMarginalDocIdsSet;
		}

		/** Whether the leaf searched is negated: its results are then built from the records not hit. */
		public void setNot(boolean isNot) {
			this.isNot = isNot;
		}

		/**
		 * Does nothing when the collector has no date results.
		 */
		public void setUseForMarginalDocs(boolean useForMarginal) {
			if (this.dateSearchResults != null) {
				this.dateSearchResults.setUseForMarginal(useForMarginal);
			}
		}

		public String getMinDateStr() {
			return minDateStr;
		}

		public void setMinDateStr(String minDateStr) {
			this.minDateStr = minDateStr;
		}

		
		/**
		 * maxDate changes only for a non-empty string. A non-numeric value throws
		 * NumberFormatException to the caller.
		 */
		public void setMaxDateStr(String maxDateStr) {
			
			this.maxDateStr = maxDateStr;

			if (maxDateStr != null && maxDateStr.length() > 0) {
				maxDate = Long.parseLong(maxDateStr);
			}

		}

		@Override
		public boolean acceptsDocsOutOfOrder() {
			return false;
		}

		@Override
		public void setNextReader(AtomicReaderContext context) throws IOException {
			
			if (context != null) {
				
				docBase = context.docBase;
				
				DocValues dv = context.reader().docValues("_startTime_dv");
				// direct source access for speed
				this.dvSource = dv != null ? dv.getDirectSource() : null;

			}
		}

		@Override
		public void setScorer(Scorer scorer) throws IOException {
			// do not need
			
		}
		
		/**
		 * Builds the Lucene query for the wrapped term. The term is cloned so that the IP-split
		 * and null-search flags set below stay off the shared wrapper. The clone is converted,
		 * formatted to a string and parsed against the contents field. The parsed query's type
		 * then picks a DefaultSearcherHelper builder that restricts it to the record mask and
		 * columns. Returns null when no wrapper is set.
		 */
		public Query getUpdatedQuery(boolean splitIpTokens, boolean createNonOptimizedNullSearch) throws Exception{
			if(searchTermWrapper == null){
				return null;
			}
			SearchTerm searchTerm = searchTermWrapper.searchTerm;
			
			searchTerm = (SearchTerm) searchTerm.clone();
			
			// These flags are read before conversion because createLuceneSearchTerm may hand back
			// a different term, or null, which the formatting line checks for.
			int[] columns = searchTerm.getColumns();
			boolean isNot = searchTerm.isNot();
			boolean exactMatch = searchTerm.isExactMatch();
			int opType = searchTerm.getOpType();
			boolean isBoolean = searchTerm.isBoolean();
			
			searchTerm.setForceIpTokensSplit(splitIpTokens);
			searchTerm.setForceUseNonOptimizeNullSearch(createNonOptimizedNullSearch);
			searchTerm = DefaultSearcherHelper.createLuceneSearchTerm(searchTerm, searchEngineSearch);
			
			String searchString = searchTerm != null ? SearchTermConverter.getFormattedTerm(searchTerm) : null;
			DateSearchResults dateSearchResults = searchTermWrapper.dateSearchResults;
			
	        // WhitespaceAnalyzer splits only on whitespace and does not lowercase, so tokens reach
	        // the builders with their case and punctuation intact.
	        QueryParser parser = new QueryParser(Version.LUCENE_40, "contents", new WhitespaceAnalyzer(Version.LUCENE_40));
	        DefaultSearcherHelper.QueryWrapper queryWrapper = null;
	        Query query = parser.parse(searchString);
	        // A numerical operator takes priority over the parsed query type, but only for a plain
	        // term that is not negated; a boolean or negated numeric term falls through to the
	        // type checks below.
	        if(SearchTerm.isNumericalOpType(opType) && !isBoolean && !isNot){
        		queryWrapper = DefaultSearcherHelper.createNumericalQuery("contents", searchString, opType, lbm.getRecordMask(), columns, isNot, exactMatch, 
        			dateSearchResults); 
	        }else if(query instanceof TermQuery){
	        	queryWrapper = DefaultSearcherHelper.createRecordQueryFromTermQuery((TermQuery)query, lbm.getRecordMask(), columns,
	        			isNot, exactMatch, dateSearchResults, true);
	        }else if(query instanceof BooleanQuery){
	        	// The boolean and phrase builders always receive false for isNot, while the term,
	        	// prefix and wildcard builders receive the term's own flag.
	        	queryWrapper = DefaultSearcherHelper.createBooleanRecordQuery((BooleanQuery)query, lbm.getRecordMask(), columns,
	        			false, exactMatch, dateSearchResults);
	        }else if(query instanceof PrefixQuery){
	        	queryWrapper = DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery((PrefixQuery)query, lbm.getRecordMask(), columns,
	        			isNot, dateSearchResults);
	        }else if(query instanceof WildcardQuery){
	        	queryWrapper = DefaultSearcherHelper.createWildcardRecordQueryFromWildcardQuery((WildcardQuery)query, lbm.getRecordMask(), columns, 
	        			isNot, dateSearchResults);
	        }else if(query instanceof PhraseQuery){
	        	queryWrapper = DefaultSearcherHelper.createRecordPhraseQueryFromPhraseQuery((PhraseQuery)query, lbm.getRecordMask(), columns, false, exactMatch, 
	        			dateSearchResults);
	        }
	        
	        // When no builder matched, or a builder gave no wrapper, the parsed query is returned
	        // as it is.
	        if(queryWrapper != null){
	        	query = queryWrapper.getQuery();
	        }
	        
	        return query;
		}
		
		public String getSegmentId() {
			return segmentId;
		}
		public void setSegmentId(String segmentId) {
			this.segmentId = segmentId;
		}
		
		public DateSearchResults getDateSearchResults() {
			return dateSearchResults;
		}
		public void setDateSearchResults(DateSearchResults dateSearchResults) {
			this.dateSearchResults = dateSearchResults;
		}
		public TimeZone getStoredTimeZone() {
			return storedTimeZone;
		}
		public void setStoredTimeZone(TimeZone storedTimeZone) {
			this.storedTimeZone = storedTimeZone;
		}
		public TimeZone getLbmTimeZone() {
			return lbmTimeZone;
		}
		public void setLbmTimeZone(TimeZone lbmTimeZone) {
			this.lbmTimeZone = lbmTimeZone;
		}
		public boolean isDateSearchExecuted() {
			return dateSearchExecuted;
		}
		public void setDateSearchExecuted(boolean dateSearchExecuted) {
			this.dateSearchExecuted = dateSearchExecuted;
		}
		public boolean isRefKeySearch() {
			return isRefKeySearch;
		}
		public void setRefKeySearch(boolean isRefKeySearch) {
			this.isRefKeySearch = isRefKeySearch;
		}
		
		/**
		 * A single collector applies no segment filter: it always reports null and ignores any set
		 * it is given; the multi-segment subclass overrides both methods.
		 */
		public HashSet getSegmentsToUse() {
			return null;
		}
		
		public void setSegmentsToUse(HashSet segmentsToUse) {
			//ignore
		}
		
		public SearchState getSearchState() {
			return searchState;
		}
		public void setSearchState(SearchState searchState) {
			this.searchState = searchState;
		}
		public boolean isUpdateMinDocIdForDateSearch() {
			return updateMinDocIdForDateSearch;
		}
		public void setUpdateMinDocIdForDateSearch(boolean updateMinDocIdForDateSearch) {
			this.updateMinDocIdForDateSearch = updateMinDocIdForDateSearch;
		}
		
		public Query getSplitIpQuery() {
			return splitIpQuery;
		}
		
		public void setSplitIpQuery(Query splitIpQuery) {
			this.splitIpQuery = splitIpQuery;
		}
		
		public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
			return scorerTimeRangeFilter;
		}
		
		public void setScorerTimeRangeFilter(
				ScorerTimeRangeFilter scorerTimeRangeFilter) {
			this.scorerTimeRangeFilter = scorerTimeRangeFilter;
		}
		
		public SearchTermWrapper getSearchTermWrapper() {
			return searchTermWrapper;
		}
		
		public void setSearchTermWrapper(SearchTermWrapper searchTermWrapper) {
			this.searchTermWrapper = searchTermWrapper;
		}
		
		public boolean isUpdateErrorOnIOFailure() {
			return updateErrorOnIOFailure;
		}
		
		public void setUpdateErrorOnIOFailure(boolean updateErrorOnIOFailure) {
			this.updateErrorOnIOFailure = updateErrorOnIOFailure;
		}
	}
	
	/**
	 * Returns the cache trimmed to the query window, or null when it cannot be reused. That
	 * happens when it has no result list, was built for a different index creation time, is empty
	 * while the index has been updated since, or lacks a start ref on its first doc score. It also
	 * happens when a kept bucket starts before the log's first data ref after reindexing, or when
	 * its start time is later than the request's.
	 */
	protected LogSearchResults updateCacheResults(String lbmId, SearcherWrapper wrapper, LogSearchResults cacheResults){									
		
		List<LogSearchResult> allResults = cacheResults.getAllResults();
		if(allResults == null)
			return null;
		
		if(wrapper != null && wrapper.getCreatedIndex() != cacheResults.getCreatedIndexed())
			return null;
		
		long reqStartTime = lsq.getStartTime();
		long reqEndTime = lsq.getEndTime();
		
		// An empty cache is reused, with the request's window applied, only if nothing has been
		// indexed since it was built.
		if(allResults.isEmpty()){			
			if(wrapper != null && wrapper.getLastIndexed() == cacheResults.getLastIndexed()){
				cacheResults.setStartTime(reqStartTime);
				cacheResults.setEndTime(reqEndTime);
				
				return cacheResults;
			}
			
			return null;
		}					
		
		DocScores docScores = cacheResults.getDocScores();
		
		// The first cached doc score, or the from side of a range, must carry a start ref;
		// otherwise the cache is rejected.
		if(docScores != null){
			List<DocScore> docScoresList = docScores.getDocScoresList();
			if(docScoresList != null && docScoresList.size() > 0){
				
				DocScore docScore = docScoresList.get(0);
				if(docScore instanceof DocScoreRange){
					DocScoreRange docScoreRange = (DocScoreRange)docScore;
					DocScore fromDocScore = docScoreRange.getFrom();
					if(fromDocScore == null || fromDocScore.getStartRef() == null)
						return null;					
				}else{						
					if(docScore.getStartRef() == null)
						return null;
				}
			}
		}
		
		long startTime = System.currentTimeMillis();
		
		long cachedStartTime = cacheResults.getStartTime();
				
		DataReference dataMinRef = null;
		
		// After new indexing, the log's first data ref is fetched so that kept buckets starting
		// before it invalidate the cache. This is skipped for global cache searches, and for
		// complex searches that keep their doc score list.
		if(lsq != null && !lsq.isGlobalCacheSearch() && 
			(!lsq.isKeepDocScoresList() || !lsq.isComplex()) && wrapper != null && wrapper.getLastIndexed() > 0 &&
			wrapper.getLastIndexed() > cacheResults.getLastIndexed()){
			
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			if(logInfo != null){
				
				LogDataInfo logDataInfo = logInfo.getLogDataInfo();
				if(logDataInfo != null){
					dataMinRef = logDataInfo.getFirstDataRef();
				}
			}			
		}
		
		LogSearchResult result = allResults.get(0);
		if(result == null)
			return null;
		
		long step = result.getSteps();
		
		boolean isResultDiscarded = false;
		
		long reqStep = lsq.getSteps();
				
		boolean isGlobalCacheResult = lsq.isGlobalCacheResult();
		
		LogSearchResult lastResult = null;
		ArrayList<LogSearchResult> resultList = new ArrayList<LogSearchResult>();
						
		DataReference minRef = null;
		DataReference maxRef = null;
		
		StoreDataSourceComparator dsComp = new StoreDataSourceComparator();
		
		// A store-file min ref on the query lets buckets and doc scores that end before it be
		// dropped.
		DataReference queryMinRef = lsq != null ? lsq.getMinRefByLog(lbmId) : null;
		boolean hasQueryMinRef = queryMinRef instanceof StoreFileDataReference;		
		
		boolean ignoreStep = isGlobalCacheResult && lsq.isKeepDocScoresList();
		
		// When the step is not ignored it is either within reqStep or needs rebucketing, so only
		// the start-time test can lead to the null branch; a step above reqStep is lowered to
		// reqStep.
		boolean needsRebucket = !ignoreStep && step > reqStep;
		// The start-time test is waived only when the query forces the global cache and this index
		// property is enabled.
		boolean ignoreStartTime = lsq.isForceUseGlobalCacheOnly() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.useGlobalCacheOnly.index.enabled", false);
		
		if((ignoreStartTime || cachedStartTime <= reqStartTime) && (ignoreStep || step <= reqStep || needsRebucket)){
						
			//cached search results contain search results for the requested time window
			//filter and return the results
			
			if(step > reqStep)
				result.setSteps(reqStep);
			
			long resultStartTime = -1;
			long resultEndTime = -1;
			
			LogSearchResult[] results = result.getResultsOverTime();
			
			if(results != null){
				
				if(results.length > 0 && docScores == null)
					return null;
				
				for(int j=0; j < results.length; j++){
					LogSearchResult result_i = results[j];
					
					long logSearchResultStartTime = result_i.getStartTime();
					long logSearchResultEndTime = result_i.getEndTime();
					
					// A bucket starting before reqStartTime is kept only if doc scores are kept,
					// it ends at or after reqStartTime, and the result is global or the bucket's
					// step exceeds reqStep. A discarded bucket can raise resultStartTime to its
					// end time and lower minRef to its end ref.
					if(logSearchResultStartTime < reqStartTime && (!isGlobalCacheResult && reqStep >= result_i.getSteps() || !lsq.isKeepDocScoresList() || logSearchResultEndTime < reqStartTime)){
						
						isResultDiscarded = true;
						
						if(resultStartTime == -1 || logSearchResultEndTime > resultStartTime)
							resultStartTime = logSearchResultEndTime;  
						
						DataReference startRef = result_i.getEndRef();
						if(minRef == null || dsComp.compare(startRef, minRef) < 0)							
							minRef = startRef;
												
						continue;
					}					
					
					// Buckets ending before the query min ref are discarded; here minRef takes the
					// latest such end ref rather than the smallest.
					if(hasQueryMinRef) {
						DataReference entryEndRef = result_i.getEndRef();
						if(entryEndRef instanceof StoreFileDataReference &&
								dsComp.compare((StoreFileDataReference)entryEndRef, (StoreFileDataReference)queryMinRef) < 0) {
							isResultDiscarded = true;

							if(minRef == null || dsComp.compare((StoreFileDataReference)entryEndRef, (StoreFileDataReference)minRef) > 0)
								minRef = entryEndRef;
							
							continue;
						}
					}
					
					// Kept buckets are clipped to the request window, but resultStartTime and
					// resultEndTime use the times read before clipping.
					if(result_i.getStartTime() < reqStartTime)
						result_i.setStartTime(reqStartTime);
					
					if(result_i.getEndTime() > reqEndTime)
						result_i.setEndTime(reqEndTime);
					
					if(resultStartTime == -1 || logSearchResultStartTime <= resultStartTime){						
						resultStartTime = logSearchResultStartTime;  
					}
					
					if(logSearchResultEndTime >= resultEndTime){						
						resultEndTime = logSearchResultEndTime;
					}
							
					DataReference startRef = result_i.getStartRef();
					if(minRef == null || dsComp.compare(startRef, minRef) < 0)
						minRef = startRef;
					
					// A kept bucket starting before the log's first data ref drops the whole
					// cache, with an audit event when debug logging is on.
					if(dataMinRef != null){							
						if(dsComp.compare(startRef, dataMinRef) < 0){
							if(writeToDebugLog)
								AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "VIEW", "Search", "SEARCH_ENGINE",
									"Cached search result start ref " + startRef + " is smaller than min data ref in search for "+lsq.getSearchTerm()+" in log "+lbmId+". Reseting cache results", null));
							
							return null;
						}	
					}					
					
					DataReference endRef = result_i.getEndRef();
					if(maxRef == null || dsComp.compare(endRef, maxRef) > 0)
						maxRef = endRef;
					
					// Buckets starting after reqEndTime are left out. A bucket with exactly the
					// previous one's times is merged into it. Then, if its start ref is not past
					// the previous end ref, only that end ref is moved; otherwise the bucket is
					// appended and becomes the new previous.
					if(logSearchResultStartTime <= reqEndTime){
						if(lastResult != null){
							
							if(lastResult.getStartTime() == result_i.getStartTime() && lastResult.getEndTime() == result_i.getEndTime())
								lastResult.mergeLogSearchResult(result_i);
							
							if(dsComp.compare(result_i.getStartRef(), lastResult.getEndRef()) <= 0)
								lastResult.setEndRef(result_i.getEndRef());
							else{
								resultList.add(result_i);
								lastResult = result_i;
							}
						}else{
							resultList.add(result_i);
							lastResult = result_i;
						}
					}
				}				
			}
			
			// Drops doc scores whose end ref, taken from the to side of a range when present, lies
			// before the query min ref. Entries without a store-file end ref are kept, and the
			// list is replaced only when something was removed.
			if(hasQueryMinRef && docScores != null) {
				List<DocScore> docScoresList = docScores.getDocScoresList();
				if(docScoresList != null && !docScoresList.isEmpty()) {
					List<DocScore> trimmedList = new ArrayList<DocScore>(docScoresList.size());
					for(int DocScoreIndex = 0; DocScoreIndex < docScoresList.size(); DocScoreIndex ++) {
						DocScore docScore = docScoresList.get(DocScoreIndex);
						DataReference entryEndRef;
						if(docScore instanceof DocScoreRange) {
							DocScore to = ((DocScoreRange) docScore).getTo();
							entryEndRef = to != null ? to.getEndRef() : docScore.getEndRef();
						} else
							entryEndRef = docScore.getEndRef();
						
						if(!(entryEndRef instanceof StoreFileDataReference))
							trimmedList.add(docScore);
						else {
							int compare = dsComp.compare((StoreFileDataReference)entryEndRef, (StoreFileDataReference)queryMinRef);
							if(compare >= 0)
								trimmedList.add(docScore);
						}
					}
					if(trimmedList.size() != docScoresList.size())
						docScores.setDocScoresList(trimmedList);
				}
			}
			
			// -1 means no bucket set a bound, so the result keeps its old time; a start earlier
			// than reqStartTime is raised to it.
			if(resultStartTime != -1){
				if(resultStartTime < reqStartTime)
					resultStartTime = reqStartTime;
				
				result.setStartTime(resultStartTime);
			}
			
			if(resultEndTime != -1)
				result.setEndTime(resultEndTime);
			
			result.setResultsOverTime(resultList);
			
			ArrayList<LogSearchResult> logSearchResultsList = new ArrayList<LogSearchResult>();
			logSearchResultsList.add(result);			
							
			// The single adjusted result goes on the object returned by logSearchResultsClone, but
			// result and its buckets were already modified in place above.
			cacheResults = cacheResults.logSearchResultsClone();
			cacheResults.setList(logSearchResultsList);
			
			// minRef is written only when some bucket was discarded; maxRef is the latest end ref
			// among the kept buckets.
			if(minRef != null && isResultDiscarded)
				cacheResults.setMinRefKey(minRef.getKey());
			
			if(maxRef!=null)
				cacheResults.setMaxRefKey(maxRef.getKey());
			
		}else{				
			cacheResults = null;
		}
				
		if(lsq != null){
			long endTime = System.currentTimeMillis();
		}		
		
		return cacheResults;
	}
	
	/**
	 * Fans out over the SegmentIndexSearcher instances: each segment gets a child
	 * DefaultHitCollector with its own empty HashSet of results, and this parent forwards settings
	 * to the children and merges what they produce.
	 */
	public class MultiSegmentDefaultHitCollector extends DefaultHitCollector{

		/**
		 * Maps segment id to child collector; a repeated segment id replaces the earlier child.
		 */
		HashMap defaultHitCollectors = new HashMap();
		/**
		 * Segments whose date results were non-empty when added; null means no filter, so every
		 * child's position counts.
		 */
		protected HashSet segmentsToUse = null;
		
		
		public MultiSegmentDefaultHitCollector(Set resultSet, MultiSegmentIndexSearcher searcher,
				IndexInfo indexInfo, LinearBrowsingManager lbm, boolean searchEngineSearch,
				LinearDataSource ds, int searchTermType, String searchString, boolean isNot){
			// The parent is built with a null searcher, so getSearcher's fallback yields that
			// value for any segment id without a child.
			super(resultSet, null, indexInfo, lbm, searchEngineSearch, ds, searchTermType, searchString, isNot);			
			SegmentIndexSearcher[] searchers = searcher.getIndexSearchers();
			if(searchers != null){
				for(int i = 0; i < searchers.length; i++){
					DefaultHitCollector collector = new DefaultHitCollector(new HashSet(), searchers[i], indexInfo, lbm, searchEngineSearch, ds, searchTermType, searchString, isNot);
					addDefaultHitCollector(searchers[i].getSegmentId(), collector);
				}
			}
		}
		
		@Override
		protected IndexSearcherWrapper getSearcher(String segmentId) {
			DefaultHitCollector collector = (DefaultHitCollector) defaultHitCollectors.get(segmentId);
			if(collector != null){
				return collector.searcher;
			}
		
			return searcher;
		}
		
		@Override
		protected boolean updateResultSet() {
			// The flag is set before merging, so later calls return true without adding the
			// children's results a second time.
			if(resultSetUpdated){
				return true;
			}
			
			resultSetUpdated = true;
		
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector segCollector = (DefaultHitCollector) it.next();
				if (!segCollector.updateResultSet()) {
					error = true;
					return false;
				}
				resultSet.addAll(segCollector.resultSet);
			}
			
			return true;
		}
		
		/**
		 * Unlike updateResultSet this has no once-only guard, so each call reruns every child and
		 * copies its results in again.
		 */
		protected boolean updateComplementaryResultSet(){
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				if (!collector.updateComplementaryResultSet()) {
					error = true;
					return false;
				}
				resultSet.addAll(collector.resultSet);
			}
			
			return true;
		}
				
		// Drops or trims doc scores lying before their segment's minimum doc for the date search
		@Override
		protected void updateDocScores(DocScores docScores) {
			// Nothing changes unless the outer searcher holds cached results.
			if(docScores == null || DefaultSearcher.this.cacheResults == null){
				return;
			}
			
			boolean docScoresUpdated = false;
			
			List docScoresList = docScores.getDocScoresList();
			List docScoresUpdatedList = new ArrayList();
			if(docScoresList != null && docScoresList.size() > 0){
				for(int i = 0; i < docScoresList.size(); i++){
					DocScore docScore = (DocScore) docScoresList.get(i);
					String segmentId = docScore.getSegmentId();
					if(segmentId != null){
						DefaultHitCollector collector = getDefaultHitCollector(segmentId);
						DocScore collectorMinDocScore = collector != null ? collector.minDocForDateSearch : null;
						if(collector != null && collectorMinDocScore != null && collectorMinDocScore.docId != -1){
							// Example with a segment minimum doc 50: range 10..40 is dropped,
							// range 10..80 has its end set to the minimum through setTo, range
							// 60..90 is kept; a single score is dropped only when its doc is
							// exactly 50.
							if(docScore instanceof DocScoreRange){
								DocScoreRange docScoreRange = (DocScoreRange) docScore;
								if(docScoreRange.getFromDocId() < collectorMinDocScore.docId){
									if(docScoreRange.getToDocId() < collectorMinDocScore.docId){
										docScoresUpdated = true;
										continue;
									}else{
										docScoresUpdated = true;
										docScoreRange.setTo(collectorMinDocScore);
									}
								}
							}else if(docScore.getDocId() == collectorMinDocScore.docId){
								docScoresUpdated = true;
								continue;
							}
						}						
					}
					docScoresUpdatedList.add(docScore);

				}
			}
			
			// Trimmed ranges were already changed in place; the list itself is replaced only when
			// some score was dropped or trimmed.
			if(docScoresUpdated){
				docScores.setDocScoresList(docScoresUpdatedList);
			}
		}
		

		@Override
		public void setUpdateDocIdsSet(boolean updateDocIdsSet) {
			this.updateDocIdsSet = updateDocIdsSet;
			dateSearchResults = new MultiSegmentDateSearchResults();
			if(DefaultSearcher.this.lsq != null){
				dateSearchResults.setQueryStartTime(DefaultSearcher.this.lsq.getStartTime());
				dateSearchResults.setQueryEndTime(DefaultSearcher.this.lsq.getEndTime());
				dateSearchResults.setSteps(DefaultSearcher.this.lsq.getSteps());
			}
			
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
			
				collector.setUpdateDocIdsSet(updateDocIdsSet);
								
			}
		}
		
		@Override
		public void setMinDateStr(String minDateStr) {
			super.setMinDateStr(minDateStr);
			
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
			
				collector.setMinDateStr(minDateStr);
								
			}
		}
		
		@Override
		public void setNot(boolean isNot) {
			super.setNot(isNot);
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				((DefaultHitCollector) it.next()).setNot(isNot);
			}
		}

		@Override
		public void setUpdateMarginalDocIdsSet(boolean updateMarginalDocIdsSet) {
			this.updateMarginalDocIdsSet = updateMarginalDocIdsSet;
			
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setUpdateMarginalDocIdsSet(updateMarginalDocIdsSet);				
			}
		}
		
		@Override
		public void setUseForMarginalDocs(boolean useForMarginal) {
			super.setUseForMarginalDocs(useForMarginal);
			
			Iterator it = defaultHitCollectors.values().iterator();
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				collector.setUseForMarginalDocs(useForMarginal);				
			}
		}

		@Override
		public void merge(DefaultHitCollector[] hitCollectors) {
			segmentsToUse = null;
			
			if(hitCollectors != null && hitCollectors.length > 0){
				for(int i = 0; i < hitCollectors.length; i++){	
					if(hitCollectors[i].updateDocIdsSet || hitCollectors[i].searchCompleted){
						this.addResults(hitCollectors[i]);
					}
				}
			}
		}

		@Override
		public void addResults(DefaultHitCollector dhc) {
			String segmentId = dhc.segmentId;
			
			DateSearchResults segmentDateSearchResults = dhc.dateSearchResults;
			
			if(updateDocIdsSet){
				if(dateSearchResults != null && segmentDateSearchResults != null && !segmentDateSearchResults.isEmpty()){
					dateSearchResults.addDateSearchResults(segmentId, segmentDateSearchResults);
					
					if(segmentsToUse == null){
						segmentsToUse = new HashSet();
					}
					
					segmentsToUse.add(segmentId); //indicates that current results are not empty 
				}
				
			}else{
				results.addAll(dhc.results);
			}
		}

		public DefaultHitCollector getDefaultHitCollector(String segmentId) {
			return (DefaultHitCollector) defaultHitCollectors.get(segmentId);
		}

		public void addDefaultHitCollector(String segmentId, DefaultHitCollector collector) {
			defaultHitCollectors.put(segmentId, collector);
		}

		@Override
		public double getSearchPosition(){
			Iterator it = defaultHitCollectors.values().iterator();
			double pos = 0;
			double count = 0;
			
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				
				String segmentId = collector.getSegmentId();
				if(segmentsToUse == null || segmentsToUse.contains(segmentId)){
					pos += collector.getSearchPosition();					
					count++;
				}
			}
			if(count == 0){
				return 0;
			}
			return (pos/count) * 100;
		}

		/**
		 * Starts from the outer searcher's current bounds and compares each child's date-search
		 * references with dsComp. It keeps the earliest minimum and the latest maximum, then
		 * writes all four values back to the outer searcher.
		 */
		public void updateDateSearchDataRefs() {
			Iterator it = defaultHitCollectors.values().iterator();
			StoreDataReference minDateSearchRef = DefaultSearcher.this.minDataRef; 
			StoreDataReference maxDateSearchRef = DefaultSearcher.this.maxDataRef;
			int maxDateSearchRefDocId = -1;
			String maxDateSearchRefSegmentId = null;
			
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				
				if(collector.minDateSearchDataRef != null && (minDateSearchRef == null || dsComp.compare(collector.minDateSearchDataRef, minDateSearchRef) < 0)){
					minDateSearchRef = collector.minDateSearchDataRef;
				}
				// Doc id and segment id are taken only together with a new maximum, so they stay
				// -1 and null when no child exceeds the existing maxDataRef.
				if(collector.maxDateSearchDataRef != null && (maxDateSearchRef == null || dsComp.compare(collector.maxDateSearchDataRef, maxDateSearchRef) > 0)){
					maxDateSearchRef = collector.maxDateSearchDataRef;
					maxDateSearchRefDocId = collector.maxDateSearchDataRefDocId;
					maxDateSearchRefSegmentId = collector.segmentId;
				}
			}
			
			DefaultSearcher.this.minDataRef = minDateSearchRef;
			DefaultSearcher.this.maxDataRef = maxDateSearchRef;
			DefaultSearcher.this.maxDataRefDocId = maxDateSearchRefDocId;
			DefaultSearcher.this.maxDataRefSegmentId = maxDateSearchRefSegmentId;
		}

		public void setRefKeySearch(boolean isRefKeySearch) {
			super.setRefKeySearch(isRefKeySearch);
			
			Iterator it = defaultHitCollectors.values().iterator();			
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();				
				collector.setRefKeySearch(isRefKeySearch);
			}
		}
		
		@Override
		public void setUpdateErrorOnIOFailure(boolean updateErrorOnIOFailure) {
			super.setUpdateErrorOnIOFailure(updateErrorOnIOFailure);
			
			Iterator it = defaultHitCollectors.values().iterator();			
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();				
				collector.setUpdateErrorOnIOFailure(updateErrorOnIOFailure);
			}
		}
		
		@Override
		protected void resetForReuse() {
			// Resets the parent first and then every child.
			super.resetForReuse();
			
			Iterator it = defaultHitCollectors.values().iterator();			
			while(it.hasNext()){
				DefaultHitCollector segCollector = (DefaultHitCollector) it.next();
				segCollector.resetForReuse();
			}
		}

		@Override
		public HashSet getSegmentsToUse() {
			return segmentsToUse;
		}

		@Override
		public void setSegmentsToUse(HashSet segmentsToUse) {
			this.segmentsToUse = segmentsToUse;
		}
		

		@Override
		public void setUpdateMinDocIdForDateSearch(
				boolean updateMinDocIdForDateSearch) {
			
			Iterator it = defaultHitCollectors.values().iterator();			
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();					
				collector.setUpdateMinDocIdForDateSearch(updateMinDocIdForDateSearch);
			}
		}

		@Override
		public void setScorerTimeRangeFilter(
				ScorerTimeRangeFilter scorerTimeRangeFilter) {
			// Each child gets its own clone of the filter rather than the shared instance. If
			// cloning fails, the error is logged, that child keeps its previous filter and the
			// loop goes on to the next child.
			this.scorerTimeRangeFilter = scorerTimeRangeFilter;
			
			Iterator it = defaultHitCollectors.values().iterator();			
			while(it.hasNext()){
				DefaultHitCollector collector = (DefaultHitCollector) it.next();
				
				try{
					ScorerTimeRangeFilter scorerTrFilter = (ScorerTimeRangeFilter) scorerTimeRangeFilter.clone();
					if(scorerTrFilter != null){			
						collector.setScorerTimeRangeFilter(scorerTrFilter);
					}
				}catch(CloneNotSupportedException e){
					DefaultSearcher.log.error("Failed to clone scorer time range filter " + scorerTimeRangeFilter, e);
				}
			}
		}
	}

	// Set by the LogSearcher that runs this searcher; read when a leaf search decides on threads.
	protected LogSearchResourceConsumptionInfo resourceConsumptionInfo;

	public LogSearchResourceConsumptionInfo getResourceConsumptionInfo() {
		return resourceConsumptionInfo;
	}

	public void setResourceConsumptionInfo(LogSearchResourceConsumptionInfo resourceConsumptionInfo) {
		this.resourceConsumptionInfo = resourceConsumptionInfo;
	}

	/**
	 * These three return fixed values: no status, and 0 for both position and total size.
	 */
	public String getCurrentStatus() {
		return null;
	}
	
	public long getPosition() {
		return 0;
	}
	public long getTotalSize() {
		return 0;
	}
	/**
	 * Returns 100 once the search is complete, otherwise the current collector's position, and -1
	 * when no collector is set. A multi-segment collector's position is already scaled to 0..100
	 * by its getSearchPosition.
	 */
	public double getPrecentPosition(){
		if(complete){
			return 100.0;
		}else if(collector != null){
			return collector.getSearchPosition();
		}
		
		return -1;
	}
}// class
