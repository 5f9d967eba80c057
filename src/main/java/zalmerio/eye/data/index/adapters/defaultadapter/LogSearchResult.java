/*
 * One block of hits of a log search: the data it covers (source name, start and end references,
 * start and end time), the log it belongs to, its score and hit count, and, for searches over
 * time, the per-step sub-results. Results of the same block are merged by adding their counts and
 * widening their bounds.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.search.SearchTerm;

public class LogSearchResult implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String sourceName;
	protected DataReference startRef;
	protected DataReference endRef;
	protected String logId;
	protected String logName;
	protected String hostId;
	protected String hostName;
	protected long startTime = -1;
	protected long endTime = -1;
	protected long startTimeOfBlockLong = -1;
	protected long indexingDate = -1;
	protected float hit;
	protected long searchTermFrequency = 0;
	protected long steps = -1;
	protected SearchTerm searchTerm;
	protected String sourceDate;
	protected String segmentId;
	protected LogSearchResult[] dataSources;
	protected List<LogSearchResult> resultsOverTime;

	public LogSearchResult() {
	}

	public LogSearchResult(DataReference startRef) {
		this.startRef = startRef;
	}

	public LogSearchResult(DataReference startRef, DataReference endRef) {
		this.startRef = startRef;
		this.endRef = endRef;
	}

	public LogSearchResult(String sourceName, DataReference startRef, DataReference endRef, String logId, String logName) {
		this.sourceName = sourceName;
		this.startRef = startRef;
		this.endRef = endRef;
		this.logId = logId;
		this.logName = logName;
	}

	/**
	 * The same hits: of the same log, segment and block (start reference), at the same time (the
	 * time of the matched records a result of a record query holds). The parts of a search term
	 * are joined (AND) and united (OR) by this.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		LogSearchResult other = (LogSearchResult) obj;
		return startTimeOfBlockLong == other.startTimeOfBlockLong && java.util.Objects.equals(startRef, other.startRef)
				&& java.util.Objects.equals(logId, other.logId) && java.util.Objects.equals(segmentId, other.segmentId);
	}

	public int hashCode() {
		return java.util.Objects.hash(startRef, logId, segmentId, startTimeOfBlockLong);
	}

	public void addLogSearchResultOverTime(LogSearchResult result) {
		if (resultsOverTime == null) {
			resultsOverTime = new ArrayList<LogSearchResult>();
		}
		resultsOverTime.add(result);
	}

	public List<LogSearchResult> getResultsOverTimeList() {
		return resultsOverTime;
	}

	public LogSearchResult[] getResultsOverTime() {
		return resultsOverTime == null ? null : resultsOverTime.toArray(new LogSearchResult[resultsOverTime.size()]);
	}

	public void setResultsOverTime(List<LogSearchResult> resultsOverTime) {
		this.resultsOverTime = resultsOverTime;
	}

	public void mergeLogSearchResult(LogSearchResult result) {
		mergeLogSearchResult(result, null);
	}

	/**
	 * Adds the other result's hits and frequency, keeps the earlier start and later end time, and
	 * takes the other end reference when it lies further (by the comparator, when one is given).
	 */
	public void mergeLogSearchResult(LogSearchResult result, Comparator refComparator) {
		if (result == null) {
			return;
		}
		hit += result.hit;
		if (result.searchTermFrequency > 0) {
			searchTermFrequency = Math.max(searchTermFrequency, 0) + result.searchTermFrequency;
		}
		if (result.startTime != -1 && (startTime == -1 || result.startTime < startTime)) {
			startTime = result.startTime;
		}
		if (result.endTime != -1 && (endTime == -1 || result.endTime > endTime)) {
			endTime = result.endTime;
		}
		if (startRef == null || (refComparator != null && result.startRef != null && refComparator.compare(result.startRef, startRef) < 0)) {
			startRef = result.startRef;
		}
		if (result.endRef != null && (endRef == null || refComparator == null || refComparator.compare(result.endRef, endRef) > 0)) {
			endRef = result.endRef;
		}
		if (result.resultsOverTime != null) {
			for (LogSearchResult r : result.resultsOverTime) {
				addLogSearchResultOverTime(r);
			}
		}
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public DataReference getStartRef() {
		return startRef;
	}

	public void setStartRef(DataReference startRef) {
		this.startRef = startRef;
	}

	public DataReference getEndRef() {
		return endRef;
	}

	public void setEndRef(DataReference endRef) {
		this.endRef = endRef;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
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

	public void setStartTimeOfBlockLong(long startTimeOfBlockLong) {
		this.startTimeOfBlockLong = startTimeOfBlockLong;
	}

	public long getIndexingDate() {
		return indexingDate;
	}

	public void setIndexingDate(long indexingDate) {
		this.indexingDate = indexingDate;
	}

	public float getHit() {
		return hit;
	}

	public void setHit(float hit) {
		this.hit = hit;
	}

	public long getSearchTermFrequency() {
		return searchTermFrequency;
	}

	public void setSearchTermFrequency(long searchTermFrequency) {
		this.searchTermFrequency = searchTermFrequency;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public SearchTerm getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm = searchTerm;
	}

	public String getSourceDate() {
		return sourceDate;
	}

	public void setSourceDate(String sourceDate) {
		this.sourceDate = sourceDate;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public void setDataSources(LogSearchResult[] dataSources) {
		this.dataSources = dataSources;
	}

	public String toString() {
		return logId + ":" + sourceName + " [" + startRef + " - " + endRef + "] hits " + hit;
	}
}
