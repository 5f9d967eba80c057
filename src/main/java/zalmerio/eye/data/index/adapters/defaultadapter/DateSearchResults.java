/*
 * Collects matching document ids as a list of DateSearchResult ranges of consecutive ids, kept in
 * ascending order, each carrying doc-base bookkeeping, together with a running document count.
 * addResultDocument places a single id by extending a range or inserting a new one.
 * addDateSearchResult copies a whole range, optionally cutting it at a document limit and handing
 * back the uncopied tail. splitDateSearchResults uses that cut to deal the ranges into buckets of
 * about equal size for parallel work, and getDateSearchResultsForSplitSearch regroups ranges by
 * their min-ref, max-ref or intermediate flag; the remaining methods are boundary lookups and
 * plain query metadata.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;

public class DateSearchResults {
	/**
	 * Read once when the class loads, with true passed to the configuration lookup as the default.
	 */
	public static final boolean USE_DATE_SEARCH_RESULTS_IN_SCORERS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.useDateSearchResultsInScorers", true);
	
	/**
	 * -1 marks these query values as unset; this class only stores and returns them.
	 */
	protected long queryStartTime = -1;
	protected long queryEndTime = -1;
	protected long steps = -1;
	
	protected String segmentId;
	/**
	 * Raw list of DateSearchResult in ascending document order with no overlaps; neighbouring
	 * ranges can end up touching because they are never merged, e.g. adding 10 to [5..9],[11..15]
	 * gives [5..10],[11..15].
	 */
	protected List results = new ArrayList();
	/**
	 * Grows by one on every addResultDocument call, by one for the first document of each range
	 * that addDateSearchResult copies and by the extra documents of each range it copies whole;
	 * splitDateSearchResults divides by it.
	 */
	protected int totalNumberOfDocs = 0;
	protected DateSearchResults marginalDateSearchResults = null;
	protected boolean useForMarginal = true;
	protected String minRefKey;
	protected String maxRefKey;
	
	protected ScorerTimeRangeFilter scorerTimeRangeFilter;
	
	public void addResultDocument(int documentId) {
		this.addResultDocument(documentId, 0);
	}
	
	/**
	 * The second argument is stored as the doc base of whichever boundary is created or moved; it
	 * is never compared with document ids. Returns the range that now holds documentId.
	 */
	public DateSearchResult addResultDocument(int documentId, int maxDocument) {
		DateSearchResult dsr = null;
		if (!results.isEmpty()) {
			// get last result that has the highest min docs
			// results come in order of document ids
			// assuming this will in most cases not change next addResultDoc, quickly check
			// if such condition is true
			if (results.size() > 1) {
				// Fast path for ids that arrive in ascending order: only the last range is
				// checked, and only when there are at least two ranges, since a single range is
				// handled by the search below.
				dsr = (DateSearchResult) results.get(results.size()-1);
				if (documentId == (dsr.getMaxDocument() + 1)) {
					// add to current
					dsr.setMaxDocument(documentId);
					dsr.setMaxDocumentDocBase(maxDocument);
					dsr.updateDocBaseMinDoc(documentId, maxDocument);
					this.totalNumberOfDocs++;
					return dsr;
				} else if (documentId > dsr.getMaxDocument()) {
					// no need to traverse; add new
					DateSearchResult newDsr = new DateSearchResult(documentId, maxDocument);
					results.add(newDsr);
					this.totalNumberOfDocs++;
					return newDsr;
				} else {
					// documentId lies at or before the last range's end, so the search below must
					// locate its place.
					dsr = null;
				}
			}
			// find position to insert documentId
			int low = 0;
			int high = results.size()-1;
			int mid;
			DateSearchResult results0;
			int resultsMinDoc;
			int insertPosition = results.size(); // add last if not found
			// Binary search over ranges widened by one on each side; insertPosition ends at the
			// range that touches documentId or at the first range lying wholly above it. Example
			// with [5..9],[20..25] and id 15: mid 0 gives 15 > 10, so go right; mid 1 gives 15 <
			// 19, so insertPosition is 1 and a new [15..15] is inserted between the two.
			while (low <= high) {
				mid = (low + high) >>> 1;
				results0 = (DateSearchResult) results.get(mid);
				resultsMinDoc = results0.getMinDocument();
				if (documentId < (resultsMinDoc-1)) {
					// continue left
					insertPosition = mid;
					high = mid - 1;
				} else if (documentId > (results0.getMaxDocument() + 1)) {
					// continue right
					low = mid + 1;
				} else {
					insertPosition = mid;
					low = high + 1;
				}
			}
			// extend the result at insertPosition if documentId is adjacent to it
			boolean addNewResult = false;
			boolean addLast = insertPosition == results.size(); // add last if not found
			if (!addLast) {
				dsr = (DateSearchResult) results.get(insertPosition);
				if (documentId == (dsr.getMinDocument() - 1)) {
					// add to current
					dsr.setMinDocument(documentId);
					dsr.setMinDocumentDocBase(maxDocument);
					dsr.updateDocBaseMinDoc(documentId, maxDocument);
					this.totalNumberOfDocs++;
					return dsr; 
				} else if (documentId == (dsr.getMaxDocument() + 1)) {
					// add to current
					dsr.setMaxDocument(documentId);
					dsr.setMaxDocumentDocBase(maxDocument);
					dsr.updateDocBaseMinDoc(documentId, maxDocument);
					this.totalNumberOfDocs++;
					return dsr;
				} else if (documentId < (dsr.getMinDocument() - 1)) {
					// not adjacent to the result at insertPosition; insert a new one before it
					addNewResult = true;
				}
			} else {
				// add new result as last
				addNewResult = true;
			}
			if (addNewResult) {
				DateSearchResult newDsr = new DateSearchResult(documentId, maxDocument);
				if (addLast) {
					results.add(newDsr);
				} else {
					results.add(insertPosition, newDsr);
				}
				this.totalNumberOfDocs++;
				return newDsr;
			} 
			// Reached when documentId already lies inside the range at insertPosition; that range
			// is returned without change.
			this.totalNumberOfDocs++;
			return dsr != null ? dsr : (DateSearchResult) results.get(insertPosition);
		} 
		
		// first doc
		DateSearchResult newDsr = new DateSearchResult(documentId, maxDocument);
		results.add(newDsr);
		this.totalNumberOfDocs++;
		return newDsr;
	} 

	/**
	 * Copies dsr into this object: its min document starts a new range placed in order, which then
	 * takes dsr's doc-base mapping and max. A maxNumberOfDocs of -1 means no limit.
	 * When the limit would be passed, the copy is cut and a new range for the tail is returned;
	 * when the limit is already reached, dsr itself is returned uncopied;
	 * otherwise the result is null. Example: total 25, limit 33, dsr [10..29]: adding 10 makes 26,
	 * and 19 more would reach 45, so only 7 more fit; the copy becomes [10..17] and [18..29] is
	 * returned.
	 */
	public DateSearchResult addDateSearchResult(DateSearchResult dsr, int maxNumberOfDocs) {
		if (dsr != null) {
			int minDoc = dsr.getMinDocument();
			int minDocBase = dsr.getMinDocumentDocBase();
			if (maxNumberOfDocs != -1 && this.totalNumberOfDocs >= maxNumberOfDocs) {
				return dsr;
			}
			DateSearchResult updatedDsr = new DateSearchResult(minDoc, minDocBase);
			int insertPos = results.size();
			while (insertPos > 0 && ((DateSearchResult) results.get(insertPos - 1)).getMinDocument() > minDoc) {
				insertPos--;
			}
			results.add(insertPos, updatedDsr);
			this.totalNumberOfDocs++;
			if (updatedDsr != null) {
				// set docbase-min-doc mapping
				updatedDsr.setDocBaseMinDoc(dsr.getDocBaseMinDoc());
				int numberOfDocsToAdd = dsr.getNumberOfDocuments() - 1;
				if (maxNumberOfDocs != -1 && ((this.totalNumberOfDocs + numberOfDocsToAdd) > maxNumberOfDocs)) {
					numberOfDocsToAdd = maxNumberOfDocs - this.totalNumberOfDocs;
					// Called before getDocBaseForDocument, which supplies the doc bases for the
					// two new cut boundaries.
					dsr.updateDocsBasesMinDocsList();
					int newMaxDoc = minDoc + numberOfDocsToAdd;
					int newMaxDocBase = dsr.getDocBaseForDocument(newMaxDoc);
					updatedDsr.setMaxDocument(newMaxDoc);
					updatedDsr.setMaxDocumentDocBase(newMaxDocBase);
 					int newMinDoc = newMaxDoc + 1;
					int newMinDocBase = dsr.getDocBaseForDocument(newMinDoc);
					DateSearchResult result = new DateSearchResult(newMinDoc, newMinDocBase);
					result.setMaxDocument(dsr.getMaxDocument());
					result.setMaxDocumentDocBase(dsr.getMaxDocumentDocBase());
					result.setDocBaseMinDoc(dsr.getDocBaseMinDoc());						
					return result;
				} else {
					totalNumberOfDocs += numberOfDocsToAdd;
					updatedDsr.setMaxDocument(dsr.getMaxDocument());
					updatedDsr.setMaxDocumentDocBase(dsr.getMaxDocumentDocBase());
				}
			}	
		}
		return null;
	}

	public boolean contains(int documentId) {
		return contains(documentId, true);
	}
	
	/**
	 * Linear scan; with includePrev each range also accepts the id just below its min, so [5..9]
	 * matches ids 4 through 9.
	 */
	public boolean contains(int documentId, boolean includePrev) {
		for (int i=0; i<results.size(); i++) {
			DateSearchResult dsr = (DateSearchResult) results.get(i);
			int resultMinDoc = dsr.getMinDocument();
			if (includePrev) {
				resultMinDoc--;
			}
			if (documentId >= resultMinDoc && documentId <= dsr.getMaxDocument()) {
				return true;
			}
		}
		return false;
	}
	
	public void addDateSearchResults(String segmentId, DateSearchResults dateSearchResults) {
		
	}

	public int getMinDateSearchResultDoc() {
		return getMinDateSearchResultDoc(false);
	}

	/**
	 * Returns the first range's min, or -1 when there are no ranges; with subtractDocBase that
	 * range's min doc base is taken off, e.g. min 120 with base 100 gives 20.
	 */
	public int getMinDateSearchResultDoc(boolean subtractDocBase) {
		if (results == null || results.size() == 0) {
			return -1;
		}
		DateSearchResult dsr = (DateSearchResult) results.get(0);
		if (dsr != null) {
			int minDoc = dsr.getMinDocument();
			if (subtractDocBase) {
				minDoc -= dsr.getMinDocumentDocBase();
			}
			return minDoc;
		}
		return -1;
	}
	
	public int getMinDateSearchResultDocBase() {
		if (results == null || results.size() == 0) {
			return -1;
		}
		DateSearchResult dsr = (DateSearchResult) results.get(0);
		if (dsr != null) {
			return dsr.getMinDocumentDocBase();
		}
		return -1;
	}

	public int getMaxDateSearchResultDoc() {
		return getMaxDateSearchResultDoc(false);
	}
	
	public int getMaxDateSearchResultDoc(boolean subtractDocBase) {
		if (results == null || results.size() == 0) {
			return -1;
		}
		DateSearchResult dsr = (DateSearchResult) results.get(results.size()-1);
		if (dsr != null) {
			int maxDoc = dsr.getMaxDocument();
			if (subtractDocBase) {
				maxDoc -= dsr.getMaxDocumentDocBase();
			}
			return maxDoc;
		}
		return -1;
	}
	
	/**
	 * Returns the max of the first range, the end of the lowest block rather than the overall max.
	 */
	public int getMaxLowerDateSearchResultDoc() {
		if (results == null || results.size() == 0) {
			return -1;
		}
		DateSearchResult dsr = (DateSearchResult) results.get(0);
		if (dsr != null) {
			return dsr.getMaxDocument();
		}
		return -1;
	}

	/**
	 * Returns the min of the last range, the start of the highest block rather than the overall
	 * min.
	 */
	public int getMinUpperDateSearchResultDoc() {
		if (results == null || results.size() == 0) {
			return -1;
		}
		DateSearchResult dsr = (DateSearchResult) results.get(results.size()-1);
		if (dsr != null) {
			return dsr.getMinDocument();
		}
		return -1;
	}
	
	public int getMaxDateSearchResultDocBase() {
		if (results == null || results.size() == 0) {
			return -1;
		}
		DateSearchResult dsr = (DateSearchResult) results.get(results.size()-1);
		if (dsr != null) {
			return dsr.getMaxDocumentDocBase();
		}
		return -1;
	}
	
	/**
	 * Deals the ranges into buckets of about equal document count. The bucket size is at least
	 * minNumberOfDocs and the bucket count is then recomputed from it, so fewer buckets than
	 * requested can come back, and a single bucket returns the input object itself. Example: 100
	 * docs, 3 threads, min 10 gives size 33 and 3 buckets, the last of which has no limit and
	 * takes the rest.
	 */
	public static DateSearchResults[] splitDateSearchResults(DateSearchResults dateSearchResults, int numberOfThreads, int minNumberOfDocs) {
		if (dateSearchResults == null) {
			return null;
		}
		int totalDocs = dateSearchResults.totalNumberOfDocs;
		int avgNumOfDocs = totalDocs/numberOfThreads;
		avgNumOfDocs = Math.max(avgNumOfDocs, minNumberOfDocs);
		if (avgNumOfDocs == 0) {
			return new DateSearchResults[] {dateSearchResults};
		}
		numberOfThreads = totalDocs / avgNumOfDocs;
		if (numberOfThreads == 0) {
			return new DateSearchResults[] {dateSearchResults};
		}
		avgNumOfDocs = totalDocs / numberOfThreads;
		if (numberOfThreads == 1) {
			return new DateSearchResults[] {dateSearchResults};
		}
		ArrayList resultsList = new ArrayList();
		List list = dateSearchResults.results;
		if (list == null || list.size() == 0) {
			return new DateSearchResults[] {dateSearchResults};
		}
		DateSearchResult[] results = (DateSearchResult[]) list.toArray(new DateSearchResult[list.size()]);
		DateSearchResult result;
		int maxNumberOfDocs;
		DateSearchResults currDateSearchResults = null;
		DateSearchResult rest;
		int j = 0;
		// j carries over between buckets: when a range is cut, its tail replaces it at position j,
		// so the next bucket starts from that tail.
		for (int i=0; i<numberOfThreads; i++) {
			currDateSearchResults = new DateSearchResults();
			resultsList.add(currDateSearchResults);
			for (; j<results.length; j++) {
				result = results[j];
				maxNumberOfDocs = i==numberOfThreads-1?-1:avgNumOfDocs;
				rest = currDateSearchResults.addDateSearchResult(result, maxNumberOfDocs);
				if (rest != null) {
					// rest in result
					results[j] = rest;
					break;
				}
			}
		}
		return (DateSearchResults[]) resultsList.toArray(new DateSearchResults[resultsList.size()]);
	}
	
	public void clear() {
		this.results.clear();
		this.totalNumberOfDocs = 0;
	}
	
	public boolean isEmpty() {
		return (this.results == null || this.results.isEmpty());
	}

	/**
	 * Each bucket is built by copying ranges with no limit and stays null when no range has that
	 * flag, so callers must handle null entries.
	 */
	public DateSearchResults[] getDateSearchResultsForSplitSearch() {
		// split the results into 3 objects: min-ref results (index 0),
		// intermediate results (index 1) and max-ref results (index 2)
		DateSearchResults[] result = new DateSearchResults[3];
		DateSearchResults minRefResults = null;
		DateSearchResults intermediateResults = null;
		DateSearchResults maxRefResults = null;
		for (int i=0; i<results.size(); i++) {
			DateSearchResult dsr = (DateSearchResult) results.get(i);
			if (dsr.isMinRefResult()) {
				if (minRefResults == null) {
					minRefResults = new DateSearchResults();
				}
				minRefResults.addDateSearchResult(dsr, -1);
			} else if (dsr.isMaxRefResult()) {
				if (maxRefResults == null) {
					maxRefResults = new DateSearchResults();
				}
				maxRefResults.addDateSearchResult(dsr, -1);
			} else {
				if (intermediateResults == null) {
					intermediateResults = new DateSearchResults();
				}
				intermediateResults.addDateSearchResult(dsr, -1);
			}
		}
		// build array
		result[0] = minRefResults;
		result[1] = intermediateResults;
		result[2] = maxRefResults;
		return result;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Result documents: ");
		StringBuffer docsSb = new StringBuffer();
		for (int i=0; i<results.size(); i++) {
			DateSearchResult dsr = (DateSearchResult) results.get(i);
			if (docsSb.length() > 0) {
				docsSb.append(", ");
			}
			docsSb.append(dsr.toString());
		}
		sb.append(docsSb);
		return sb.toString();
	}

	public long getQueryStartTime() {
		return queryStartTime;
	}

	public void setQueryStartTime(long queryStartTime) {
		this.queryStartTime = queryStartTime;
	}

	public long getQueryEndTime() {
		return queryEndTime;
	}

	public void setQueryEndTime(long queryEndTime) {
		this.queryEndTime = queryEndTime;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public DateSearchResults getMarginalDateSearchResults() {
		return marginalDateSearchResults;
	}

	public void setMarginalDateSearchResults(DateSearchResults marginalDateSearchResults) {
		this.marginalDateSearchResults = marginalDateSearchResults;
	}

	public boolean isUseForMarginal() {
		return useForMarginal;
	}

	public void setUseForMarginal(boolean useForMarginal) {
		this.useForMarginal = useForMarginal;
	}

	public String getMinRefKey() {
		return minRefKey;
	}

	public void setMinRefKey(String minRefKey) {
		this.minRefKey = minRefKey;
	}

	public String getMaxRefKey() {
		return maxRefKey;
	}

	public void setMaxRefKey(String maxRefKey) {
		this.maxRefKey = maxRefKey;
	}

	public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
		return scorerTimeRangeFilter;
	}

	public void setScorerTimeRangeFilter(ScorerTimeRangeFilter scorerTimeRangeFilter) {
		this.scorerTimeRangeFilter = scorerTimeRangeFilter;
	}

}
