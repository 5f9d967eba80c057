/*
 * Collects Lucene hits for a log search and turns them into LogSearchResult objects that are
 * pushed to the query's updater. DefaultHitCollector is an inner class, so it shares the
 * searcher's cancel flag, query and static field selectors. While collecting, it keeps raw hits in
 * a compact buffer. updateResults then marks the search complete and builds results in one of two
 * ways: from the matched documents, or, for NOT queries, from every live document with the matched
 * record counts subtracted. It then streams the results out. Clones share the searcher and date
 * results but start with an empty hit buffer, so per-segment collectors can later be merged back
 * into one.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.ZalmerioUtil;

public class DefaultSearcher extends SearchAdapter {

	protected boolean isCancel = false;

	protected DateSearchResults dateSearchResults = null;

	protected LogSearchQuery lsq;

	protected IndexSearcherWrapper searcher = null;

	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);

	/**
	 * Read once when the class loads and defaults to true. When false, every result build creates
	 * its own eight-field selector instead of the shared selectorUpdateResults.
	 */
	public static final boolean DOC_SCORES_USE_GLOBAL_SELECTOR = 
			Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("index.adapters.defaultadapter.docscores.useGlobalSelector",
					true);

	/**
	 * Stored-field name sets that limit which fields a document load returns. selectorDates is
	 * used for the start-date probe and selectorUpdateResults for building results.
	 */
	protected static HashSet<String> selectorDates;
	protected static HashSet<String> selectorUpdateResults;

	/*
	 * 
	 * Collects search data and results and maintains data collection state, can
	 * be polled to determine search state and cancelled
	 */

	public class DefaultHitCollector extends Collector implements Cloneable {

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

		String minDateStr = null;

		String maxDateStr = null;

		long maxDate = -1;

		LinearDataSource ds;

		int searchTermType;

		String searchString;

		boolean isNot = false;

		/**
		 * Buffer of raw hits holding doc id, segment, score, frequency and start time. It is
		 * swapped for a fresh buffer each time updateResultSet runs.
		 */
		CompactDocScores results = new CompactDocScores(64);

		DateSearchResults dateSearchResults = null;

		HashMap<Object, Object> resultsOverTime = new HashMap<Object, Object>();

		/**
		 * Window pair passed to createLogSearchResult, where -1 marks it as unset. resetForReuse
		 * restores both slots to -1.
		 */
		long[] lastWindow = new long[] { -1, -1 };

		LogSearchResult lastLogSearchResult = null;

		TimeZone storedTimeZone;

		TimeZone lbmTimeZone;

		boolean searchCompleted = false;

		SearchState searchState = null;

		HashMap<String, Object> dsNamesMap = new HashMap<String, Object>();

		boolean error = false;

		String message = null;

		/**
		 * Counts only the results added straight to resultSet, not those accumulated over time.
		 */
		int currResults = 0;

		long maxStartDate = -1;

		int maxStartDateDoc = -1;

		boolean maxStartDateDocFound = false;

		/**
		 * Guard flags that make each build run once. Only resultSetUpdated is cleared by
		 * resetForReuse.
		 */
		boolean complementaryResultSetUpdated = false;
		boolean resultSetUpdated = false;

		private DocValues.Source dvSource = null;
		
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
				for (int mi = 0; mi < rawHits.size(); mi++) {
					matchedMap.put(rawHits.getDocId(mi), mi);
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
							hitFreq = numRecords - rawHits.getFrequency(rawIdx);
							hitDocId = rawHits.getDocId(rawIdx);
						}
						// A frequency of zero or less produces no result. For example, a document
						// whose 10 records all matched gives 10 - 10 = 0 and is skipped.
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

			} catch (IOException e) {
				log.error("Failed to get max doc for "
						+ (lbm != null ? lbm.getName() : "NA"), e);
			}

			// Also reached after an IOException has been logged, so the method still returns true
			// in that case.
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
		        double pos = (double) currDoc / (double) maxDoc;
		        return pos;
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
		 * Also marks the date search as executed. If this collector has no date results yet, it
		 * creates them once, filling in the query's start time, end time and steps when a query is
		 * set.
		 */
		public void setUpdateDocIdsSet(boolean updateDocIdsSet) {
			this.updateDocIdsSet = updateDocIdsSet;
			this.dateSearchExecuted = true;
			if (dateSearchResults == null) {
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

		
	}

}
