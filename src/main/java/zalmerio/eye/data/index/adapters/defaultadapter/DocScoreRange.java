/*
 * A DocScore spanning from one DocScore to another, whose getters delegate to the two ends:
 * segment, search string, first id and start time come from from, while the last id and end time
 * come from to. A null to leaves the range open.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

public class DocScoreRange extends DocScore {
	private static final long serialVersionUID = 5639015086014405365L;
	
	protected DocScore from;
	protected DocScore to;
	
	/**
	 * Fills only the inherited fields; from stays null, so the delegating getters need setFrom
	 * before use.
	 */
	public DocScoreRange(String searchString, String segmentId, int docId, float score, long frequency, long startTime) {
		super(searchString, segmentId, docId, score, frequency, startTime);
	}
	
	public DocScoreRange(DocScore from, DocScore to) {
		if (from == null) {
			throw new IllegalArgumentException("DocScoreRange: 'from' must not be null");
		}
		this.from = from;
		this.to = to;
	}
	
	public String getSearchString() {
		return this.from.getSearchString();
	}

	public String getSegmentId() {
		return this.from.getSegmentId();
	}

	/**
	 * A range has no single document id or frequency, so both getters report -1.
	 */
	public int getDocId() {
		return -1;
	}

	public long getFrequency() {
		return -1;
	}

	public int getFromDocId() {
		return this.from.getFromDocId();
	}
	
	public int getToDocId() {
		// With no end, the range collapses to from's first id.
		return to != null ? to.getToDocId() : this.from.getFromDocId();
	}
	
	public long getStartTime() {
		return this.from.getStartTime();
	}

	public long getEndTime() {
		return to != null ? to.getEndTime() : -1;
	}

	public DocScore getFrom() {
		return from;
	}

	public void setFrom(DocScore from) {
		if (from == null) {
			throw new IllegalArgumentException("DocScoreRange.setFrom: 'from' must not be null");
		}
		this.from = from;
	}

	public DocScore getTo() {
		return to;
	}

	public void setTo(DocScore to) {
		this.to = to;
	}

	public String toString() {
		return from + " - " + (to != null ? to.toString() : "open"); 
	}
}
