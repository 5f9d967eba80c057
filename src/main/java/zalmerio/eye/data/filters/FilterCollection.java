/*
 * A collection of data filters applied to the records fetched from a source.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCollection implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A transient collection is applied for one fetch and not kept with the source. */
	protected boolean transientFilter = true;
	protected List<DateFilter> filters = new ArrayList<DateFilter>();

	public void setTransientFilter(boolean transientFilter) {
		this.transientFilter = transientFilter;
	}

	public void addFilter(DateFilter filter) {
		filters.add(filter);
	}

	/**
	 * Whether data spanning startTime..endTime passes every filter.
	 */
	public boolean overlaps(long startTime, long endTime) {
		for (DateFilter filter : filters) {
			if (!filter.overlaps(startTime, endTime)) {
				return false;
			}
		}
		return true;
	}
}
