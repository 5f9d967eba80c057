/*
 * A time frame as a user sets it: its start and end (epoch ms), either may be null (open).
 */
package zalmerio.eye.data.filters.pojo;

import java.io.Serializable;

public class TimeFrameFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Long start;
	protected Long end;

	public TimeFrameFilter(Long start, Long end) {
		this.start = start;
		this.end = end;
	}

	public Long getStart() {
		return start;
	}

	public Long getEnd() {
		return end;
	}
}
