/*
 * Makes data filters from the filters a user sets.
 */
package zalmerio.eye.data.filters.pojo;

import java.util.Date;

import zalmerio.eye.data.filters.DateFilter;

public class FilterUtil {
	/**
	 * The date filter of a time frame; a null time frame gives an open filter.
	 */
	public static DateFilter getDateFilter(TimeFrameFilter timeFrameFilter) {
		if (timeFrameFilter == null) {
			return new DateFilter(null, null);
		}
		return new DateFilter(timeFrameFilter.getStart() == null ? null : new Date(timeFrameFilter.getStart()), timeFrameFilter.getEnd() == null ? null : new Date(timeFrameFilter.getEnd()));
	}
}
