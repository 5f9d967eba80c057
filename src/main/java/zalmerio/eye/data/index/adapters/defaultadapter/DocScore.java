/*
 * Serializable record of one matched document: its segment, id, score, frequency, time bounds,
 * matched record numbers and start and end data references. getFromDocId and getToDocId both
 * return the single id, so a lone document reads as a one-document span wherever DocScoreRange is
 * also accepted.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;
import java.util.HashSet;

import zalmerio.eye.data.source.DataReference;

public class DocScore implements Serializable {
	private static final long serialVersionUID = -5430569652792902381L;
	
	protected String searchString;
	protected String segmentId;
	protected int docId;
	protected float score;
	protected HashSet<Integer> matchedRecords;
	protected long frequency;
	protected long startTime;
	protected long endTime;
	
	protected DataReference startRef;
	protected DataReference endRef;

	// for subclass consumption
	protected DocScore() {}
	
	/**
	 * Stores search string, segment, id, score, frequency and start time; the end time, matched
	 * records and references stay unset until their setters are called.
	 */
	public DocScore(String searchString, String segmentId, int docId, float score, long frequency, long startTime) {
		this.searchString = searchString;
		this.segmentId = segmentId;
		this.docId = docId;
		this.score = score;
		this.frequency = frequency;
		this.startTime = startTime;
	}
	
	/**
	 * Same value as getToDocId, since a single document spans only itself.
	 */
	public int getFromDocId() {
		return docId;
	}
	
	public int getToDocId() {
		return docId;
	}
	
	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public int getDocId() {
		return docId;
	}

	public void setDocId(int docId) {
		this.docId = docId;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public long getFrequency() {
		return frequency;
	}

	public void setFrequency(long frequency) {
		this.frequency = frequency;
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

	public HashSet<Integer> getMatchedRecords() {
		return matchedRecords;
	}

	public void setMatchedRecords(HashSet<Integer> records) {
		this.matchedRecords = records;
	}

	public DataReference getStartRef() {
		return startRef;
	}

	public void setStartRef(DataReference ref) {
		this.startRef = ref;
	}

	public DataReference getEndRef() {
		return endRef;
	}

	public void setEndRef(DataReference ref) {
		this.endRef = ref;
	}

	public String toString() {
		return "segment: " + segmentId + ", doc: " + docId;
	}
	
	
}
