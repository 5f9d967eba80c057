/*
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.MultiSegmentDateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class DefaultSearcher extends SearchAdapter {
	
	protected DateSearchResults dateSearchResults = null;
	protected DefaultHitCollector collector = null;
	protected LogSearchQuery lsq;
	
	protected IndexSearcherWrapper searcher = null;
	protected boolean complete = false;
	
	protected LogSearchResults cacheResults = null;
	
	/**
	 * Earliest and latest store references seen by a date search; updateDateSearchDataRefs widens
	 * them with each segment's bounds.
	 */
	protected StoreDataReference minDataRef = null; 
	protected StoreDataReference maxDataRef = null;
	/**
	 * Doc id and segment id of the child that supplied maxDataRef; -1 and null when no child beat
	 * the previous maximum in the last update.
	 */
	protected int maxDataRefDocId = -1;
	protected String maxDataRefSegmentId = null;
	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);
	
	/**
	 * Pairs a search term with the date results that every record query built from it receives;
	 * getUpdatedQuery reads both fields directly.
	 */
	public static class SearchTermWrapper{
		protected SearchTerm searchTerm;
		protected DateSearchResults dateSearchResults;
		
		public SearchTermWrapper(SearchTerm searchTerm, DateSearchResults dateSearchResults){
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
	
	/**
	 * Three timestamps passed to each collector at construction; the fields are read directly and
	 * have no accessors.
	 */
	protected static class IndexInfo{
		long indexDate;
		long indexCreated;
		long lastIndexed;
		public IndexInfo(long indexDate, long indexCreated, long lastIndexed){
			this.indexDate = indexDate;
			this.indexCreated = indexCreated;
			this.lastIndexed = lastIndexed;
		}
	}
	/**
	 * Lucene Collector for a single search, and the base of the multi-segment collector, which
	 * overrides most setters here to forward values to its per-segment children.
	 */
	public class DefaultHitCollector extends Collector implements Cloneable{
		String segmentId;

		LinearBrowsingManager lbm;
		
		boolean searchEngineSearch;
		
		boolean dateSearchExecuted = false;
		boolean isRefKeySearch = false;
		
		DateSearchResults dateSearchResults = null;
		
		TimeZone storedTimeZone;
		TimeZone lbmTimeZone;
		
		SearchState searchState = null;
		
		boolean updateErrorOnIOFailure = false;
		boolean updateMinDocIdForDateSearch = false;
		
		Query splitIpQuery = null;
		ScorerTimeRangeFilter scorerTimeRangeFilter;
	
		SearchTermWrapper searchTermWrapper;
		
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
				segCollector.updateResultSet();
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
				collector.updateComplementaryResultSet();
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
		public void setUpdateMarginalDocIdsSet(boolean updateMarginalDocIdsSet) {
			this.updateDocIdsSet = updateMarginalDocIdsSet;
			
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
				}
				count++;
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
	
}
