/*
 * Collects Lucene hits for log searches and decides whether cached search results can be reused
 * for a new query window. DefaultHitCollector receives document ids and, depending on mode flags
 * set before the search, does one of three things: it records where a reference-key hit lies in
 * the outer maxDataRefSegmentId and maxDataRefDocId, it gathers date-search documents into a
 * DateSearchResults, or it adds scored hits to a CompactDocScores filtered by an earlier date
 * search. The outer minDataRef and maxDataRef bound which documents date collection keeps.
 * updateCacheResults uses the outer LogSearchQuery to clip a cached result's time buckets to the
 * requested window, and returns either a trimmed clone or null when the cache cannot be reused.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Holds per-search state shared with every DefaultHitCollector it creates: collectors read the min
 * and max data references and write the reference-key hit position back into this object.
 */
public class DefaultSearcher extends SearchAdapter{	
	
	/**
	 * Pairs a search term with the date search results gathered for it so the two travel together;
	 * both fields can be replaced through the setters.
	 */
	public static class SearchTermWrapper{
		protected SearchTerm searchTerm;
		protected DateSearchResults dateSearchResults;
		
		public SearchTermWrapper(SearchTerm searchTerm, DateSearchResults dateSearchResults) {
			this.searchTerm = searchTerm;
			this.dateSearchResults = dateSearchResults;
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
	
	protected DateSearchResults dateSearchResults = null;
	protected LogSearchQuery lsq;
	protected IndexSearcherWrapper searcher = null;
	
	/**
	 * Bounds used in date collection: a document whose last ref is at or before maxDataRef is
	 * dropped unless it starts before minDataRef, and null leaves that side unbounded.
	 */
	protected StoreDataReference minDataRef = null;
	protected StoreDataReference maxDataRef = null;
	/**
	 * Set by a reference-key collector to the global doc id and segment of its hit. Later date
	 * collection in that same segment skips lower doc ids; a recorded id of 0 never acts as a
	 * bound, because the check needs a value above zero.
	 */
	protected int maxDataRefDocId = -1;
	protected String maxDataRefSegmentId = null;
	
	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
	
	/**
	 * Read once per instance; when true, updateCacheResults writes an audit event before rejecting
	 * a cache whose bucket starts before the log's first data ref.
	 */
	protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog", false);
	
	/**
	 * Field names passed to IndexReader.document so that only those stored fields are loaded. The
	 * collector then reads startDate, endDate, startRefKey and lastRefKey from the loaded
	 * document, and any field that was not loaded comes back as null.
	 */
	protected static HashSet<String> selectorDates;
	
	/**
	 * Groups three index timestamps that are handed to each collector.
	 */
	protected static class IndexInfo{
		long indexDate;
		long indexCreated;
		long lastIndexed;
		
		public IndexInfo(long indexDate,
				 long indexCreated,
				 long lastIndexed){
			this.indexDate = indexDate;
			this.indexCreated = indexCreated;
			this.lastIndexed = lastIndexed;		
		}
	}
	
	/**
	 * Lucene collector whose behaviour is chosen by flags set before the search. isRefKeySearch is
	 * checked first, then updateDocIdsSet (with or without maxDateStr, and with or without
	 * updateMarginalDocIdsSet); otherwise normal collection runs. Every doc id is shifted by
	 * docBase, so the ids it stores are global to the searcher's reader.
	 */
	public class DefaultHitCollector extends Collector implements Cloneable{
			
		int docBase;
		
		int maxDoc = -1;
		int currDoc = -1;		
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
		 */
		CompactDocScores results = new CompactDocScores(64);
		/**
		 * Shadows the outer field. Date collection adds to it without a null check, so it must be
		 * assigned before that mode runs; in normal mode a non-null value limits hits to the
		 * documents it contains.
		 */
		DateSearchResults dateSearchResults = null;
		
		HashMap<Object, Object> resultsOverTime = new HashMap<Object, Object>();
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
				
		int currResults = 0;
		/**
		 * Latest startDate seen so far and its doc id, tracked in the maxDateStr branch until a
		 * document ending after maxDate is found.
		 */
		long maxStartDate = -1;
		int maxStartDateDoc = -1;
		boolean maxStartDateDocFound = false;
		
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
	
}
