/*
 * The results of a log search: the hit blocks (in order, or one merged block per log), per-log
 * results and search information, the index times the search ran on, the references bounding what
 * was searched (for reuse as a cache), the doc scores and the search state and error flags.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;

/**
 * Holds the merged outcome of a search; the time and reference fields use -1 or null for "not
 * set", and only addResults combines two instances.
 */
public class LogSearchResults extends SearchResults {
	private static final long serialVersionUID = 1L;

	public static final int STATUS_OK = 0;

	/**
	 * setList can replace this list with any list, null included, which is why isEmpty checks for
	 * null before asking the list.
	 */
	protected List<LogSearchResult> results = new ArrayList<LogSearchResult>();
	/**
	 * Keyed by log id; each value is that log's own LogSearchResults, and addResults or a second
	 * put for the same id replaces the earlier entry.
	 */
	protected HashMap<String, LogSearchResults> logsToSearchResults = new HashMap<String, LogSearchResults>();
	protected HashMap<String, LogSearchInfo> logsSearchInfo = new HashMap<String, LogSearchInfo>();
	/**
	 * All four times start at -1, meaning unset; nothing here validates their order or range.
	 */
	protected long lastIndexed = -1;
	protected long createdIndexed = -1;
	protected long startTime = -1;
	protected long endTime = -1;
	protected String minRefKey;
	protected String maxRefKey;
	protected String maxRefSegmentId;
	/**
	 * -1 until a reference position has been recorded, matching the null defaults of the key
	 * fields above.
	 */
	protected int maxRefDocId = -1;
	protected DocScores docScores;
	protected boolean error = false;
	protected int status = STATUS_OK;
	protected SearchState searchState;

	public void add(LogSearchResult result) {
		results.add(result);
	}

	/**
	 * The caller's list is stored as is, not copied, so later calls to add append to that same
	 * list object.
	 */
	public void setList(List list) {
		this.results = list;
	}

	public List<LogSearchResult> getAllResults() {
		return results;
	}

	public boolean isEmpty() {
		return results == null || results.isEmpty();
	}

	/**
	 * Only a LogSearchResults argument is merged; any other SearchResults subtype is ignored
	 * without error.
	 */
	public void addResults(SearchResults searchResults) {
		if (searchResults instanceof LogSearchResults) {
			addResults((LogSearchResults) searchResults);
		}
	}

	/**
	 * Appends the other results' blocks, per-log results and search information; an error on
	 * either side marks the whole as failed.
	 */
	public void addResults(LogSearchResults other) {
		if (other == null) {
			return;
		}
		if (other.results != null) {
			results.addAll(other.results);
		}
		// putAll lets the other object's entries win when both hold the same log id.
		logsToSearchResults.putAll(other.logsToSearchResults);
		logsSearchInfo.putAll(other.logsSearchInfo);
		// Only the error flag is combined; times, references, status, docScores and searchState
		// keep this object's values.
		error |= other.error;
	}

	public void addLogToSearchResults(String lbmId, LogSearchResults results) {
		logsToSearchResults.put(lbmId, results);
	}

	public HashMap<String, LogSearchResults> getLogsToSearchResults() {
		return logsToSearchResults;
	}

	public void addLogsSearchInfo(LogSearchInfo info) {
		// The key comes from the info itself, so a later info for the same log overwrites the
		// earlier one.
		logsSearchInfo.put(info.getLogId(), info);
	}

	public LogSearchInfo getLogSearchInfo(String id) {
		return logsSearchInfo.get(id);
	}

	/**
	 * A copy with its own lists and maps (the blocks themselves are shared).
	 */
	public LogSearchResults logSearchResultsClone() {
		LogSearchResults clone = new LogSearchResults();
		clone.results = new ArrayList<LogSearchResult>(results);
		// The map is new but its values are the same per-log LogSearchResults objects, so changing
		// one of them affects both copies.
		clone.logsToSearchResults = new HashMap<String, LogSearchResults>(logsToSearchResults);
		clone.logsSearchInfo = new HashMap<String, LogSearchInfo>(logsSearchInfo);
		clone.lastIndexed = lastIndexed;
		clone.createdIndexed = createdIndexed;
		clone.startTime = startTime;
		clone.endTime = endTime;
		clone.minRefKey = minRefKey;
		clone.maxRefKey = maxRefKey;
		clone.maxRefSegmentId = maxRefSegmentId;
		clone.maxRefDocId = maxRefDocId;
		// docScores and searchState are shared by reference, like the result blocks.
		clone.docScores = docScores;
		clone.error = error;
		clone.status = status;
		clone.searchState = searchState;
		return clone;
	}

	public long getLastIndexed() {
		return lastIndexed;
	}

	public void setLastIndexed(long lastIndexed) {
		this.lastIndexed = lastIndexed;
	}

	public long getCreatedIndexed() {
		return createdIndexed;
	}

	public void setCreatedIndexed(long createdIndexed) {
		this.createdIndexed = createdIndexed;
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

	public String getMaxRefSegmentId() {
		return maxRefSegmentId;
	}

	public void setMaxRefSegmentId(String maxRefSegmentId) {
		this.maxRefSegmentId = maxRefSegmentId;
	}

	public int getMaxRefDocId() {
		return maxRefDocId;
	}

	public void setMaxRefDocId(int maxRefDocId) {
		this.maxRefDocId = maxRefDocId;
	}

	public DocScores getDocScores() {
		return docScores;
	}

	public void setDocScores(DocScores docScores) {
		this.docScores = docScores;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSearchState(SearchState searchState) {
		this.searchState = searchState;
	}
}
