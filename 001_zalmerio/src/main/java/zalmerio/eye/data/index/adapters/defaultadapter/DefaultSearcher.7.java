/*
 * Search adapter that turns generic search terms into this searcher's format, forwards queries for
 * proxied logs to a remote searcher, and builds the multi-source references that merged browsing
 * uses. The merge methods work on arrays of MergeSearchHelper: createMultiRef and updateMultiRef
 * build combined positions from each helper's start and end references, and getNextHelper picks
 * the helper to advance and pulls the others' bounds into line. The lsq field is read by
 * getDefaultHitCollector to limit segments, and updateSearchErrorOnIOFailure is copied onto every
 * collector it builds. mergeResultsOverTime folds time-bucketed results into one list with one
 * entry per step-aligned start time.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentSearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.MultiDataReference;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.util.search.SearchTermsCollection;
import zalmerio.eye.util.search.SearchTermsCoverter;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DefaultSearcher extends SearchAdapter {

    // Query whose saved search states getDefaultHitCollector reads; when null, collectors are
    // built with no segment restriction.
    protected LogSearchQuery lsq;

    // Copied onto every multi-segment hit collector this class creates.
    protected boolean updateSearchErrorOnIOFailure = false;

    protected static final Logger log = Logger.getLogger(DefaultSearcher.class);

    // Three index timestamps handed to hit collectors together.
    protected static class IndexInfo {
        
        public IndexInfo(long indexDate, long indexCreated, long lastIndexed) {
            this.indexDate = indexDate;
            this.indexCreated = indexCreated;
            this.lastIndexed = lastIndexed;
        }

        long indexDate; //when index is valid for
        long indexCreated; //when index was created
        long lastIndexed; //last time index was updated with new records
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
        SearchTermsCollection result = SearchTermsCoverter.convertSearchTerm(termsCol, 4);
        return result;
    }
    
    //should be called to modify search term from general format into searcher specific format
    @Override
    public SearchTerm convertSearchTermToSearcher(SearchTerm searchTerm) {
        SearchTerm result = null;
        try {
            // On failure the term is logged without the exception and null is returned.
            result = SearchTermConverter.convertSearchTerm(searchTerm, 4);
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
        
        ResultWrapper() {}
        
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

    final private static Pattern isRegExpPattern;
    
    // Null is never a regular expression and type 2 always is. Types 3 and 4 qualify only if the
    // pattern is found anywhere in the term text, since find rather than matches is used.
    public static boolean isRegExp(SearchTerm searchTerm) {
        if(searchTerm == null) {
            return false;
        }
        if(searchTerm.getTermType() == 2) {
            return true;
        }
        
        //term types 3 and 4 count as regular expressions only when the pattern is found in the term
        if(searchTerm.getTermType() != 3 && searchTerm.getTermType() != 4) {
            return false;
        }
        Matcher m = isRegExpPattern.matcher(searchTerm.getTerm());
        return m.find();

    }

    // Converts the term with the default search adapter and formats it. A leading "*" or "?"
    // returns true whether or not the string has spaces, and so does string type 2.
    public static boolean isReformattingRequired(SearchTerm searchTerm) {
        SearchTerm luceneSearchTerm = SearchEngineManager.getInstance().getDefaultSearchAdapter().convertSearchTermToSearcher(searchTerm);
        String searchString = SearchTermConverter.getFormattedTerm(luceneSearchTerm);
        if(searchString.startsWith("*") || searchString.startsWith("?")) {
            if(searchString.indexOf(" ") == -1) {
                return true;
            }
            return true;
        }
        if(luceneSearchTerm.getStringType() == 2) {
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
    
}
