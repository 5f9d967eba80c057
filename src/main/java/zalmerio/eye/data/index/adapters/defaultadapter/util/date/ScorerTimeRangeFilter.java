/*
 * Time window [startTime, endTime] (ms, inclusive; -1 = open) that record scorers apply to the
 * records of a matched index block, so only records inside the searched time range count. Each
 * collector gets its own clone.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.util.date;

import org.apache.log4j.Logger;

public class ScorerTimeRangeFilter implements Cloneable {
	private static final Logger log = Logger.getLogger(ScorerTimeRangeFilter.class);

	protected long startTime = -1;
	protected long endTime = -1;

	public ScorerTimeRangeFilter(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public boolean accept(long time) {
		return (startTime == -1 || time >= startTime) && (endTime == -1 || time <= endTime);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
