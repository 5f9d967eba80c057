/*
 * A complex event: routine events grouped from a start time to an end time (0 while it has no
 * end), and whether one of them is its start event.
 */
package zalmerio.eye.search.data.impl.complexevent;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataModelComplexEvent extends SearchDataModelEvent {
	private static final long serialVersionUID = 1L;

	protected long startTime;
	protected long endTime;
	protected boolean hasStartEvent;

	public SearchDataModelComplexEvent(long startTime, long endTime, boolean hasStartEvent) {
		this.time = startTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.hasStartEvent = hasStartEvent;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean isHasStartEvent() {
		return hasStartEvent;
	}
}
