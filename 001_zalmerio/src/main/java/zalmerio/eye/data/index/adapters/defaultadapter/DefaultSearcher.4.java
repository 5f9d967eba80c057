/*
 * Runs Lucene searches over a log index: searchDates turns a SearchTerm into a date query on
 * "startDate". It may widen the query to whole time blocks, and it runs it through one
 * DefaultHitCollector together with optional reference-key, cache-gap and border-block queries to
 * produce DateSearchResults. The two multithreaded helpers fan a query out to one thread per split
 * query or per index segment, each with its own collector. They join all threads, turn any
 * recorded collector error into an IOException, and otherwise merge into the caller's collector.
 * The fields cacheResults, minDataRef, maxDataRef and lsq carry state from earlier searches into
 * segment selection and into updateLogSearchResults.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.DateSearchQueryWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.search.SearchTerm;

public class DefaultSearcher extends SearchAdapter{
    
    /**
     * Matches a whole bracketed range of two digit strings, so "[100 TO 200]" gives groups "100"
     * and "200"; because searchDates uses matches(), any extra text such as an AND clause means no
     * match.
     */
    public static final Pattern DATE_FILTER_PATTERN = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");

    /**
     * Read by updateLogSearchResults as the signal that a date search produced results;
     * searchDates returns a local of the same name and does not assign this field.
     */
    protected DateSearchResults dateSearchResults = null;
    /**
     * Replaced by a new collector on every searchDates call; its segmentsToUse are logged after
     * the search.
     */
    protected DefaultHitCollector collector = null;
    protected LogSearchQuery lsq;
    protected Analyzer analyzer;
    protected IndexSearcherWrapper searcher = null;
    /**
     * Results of an earlier search, whose start and end times and max reference key decide which
     * extra gap and reference-key queries searchDates runs.
     */
    protected LogSearchResults cacheResults = null;
    /**
     * Together with maxDataRef, narrows the segments a date search visits in
     * updateCollectorSegmentsToUse, and supplies the keys copied into LogSearchResults.
     */
    protected StoreDataReference minDataRef = null; 
    protected StoreDataReference maxDataRef = null;
    /**
     * -1 means no max reference document; searchDates resets it to -1 after each main date query.
     */
    protected int maxDataRefDocId = -1;
    protected String maxDataRefSegmentId = null;

    protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
    
    /**
     * When true, diagnostics are written at error level, so they appear even when debug logging is
     * off.
     */
    protected boolean writeToDebugLog = 
        Configuration.getInstance().getPropertiesManager().
            getPropertyAsBoolean("searchEngineCache.writeToDebugLog", false);
            
    /**
     * Dereferenced by searchDates whenever the date query is non-null, so it must be assigned
     * before such a call.
     */
    protected static Pattern ALL_PATTERN;
    
    /**
     * Field selector used when loading the cached max-reference document; if it does not include
     * "lastRefKey", the get returns null and the reference-key search always runs.
     */
    protected static HashSet<String> selectorDates;
    
    /**
     * Holds three index timestamps that searchDates passes on to the hit collector.
     */
    static protected class IndexInfo{
        long indexDate;
        long indexCreated;
        long lastIndexed;

        public IndexInfo(long indexDate, long indexCreated, long lastIndexed){
            this.indexDate = indexDate;
            this.indexCreated = indexCreated;
            this.lastIndexed = lastIndexed;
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
     * is not after that result's end ref, judged by the data source's comparator. With A(1..5),
     * B(4..8) and C(10..12), the output is A(1..8) and C. Results with identical time ranges are
     * merged first, when over-time results are requested.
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
                if(dsComp.compare(res.getStartRef(), logSeachRes.getEndRef()) <= 0){
                    logSeachRes.setEndRef(res.getEndRef());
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
    
}
