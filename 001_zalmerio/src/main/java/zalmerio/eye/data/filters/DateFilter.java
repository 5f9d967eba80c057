/*
 * Keeps the data whose time lies between a minimum and a maximum date (either may be null: open).
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.Date;

public class DateFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Date minDate;
	protected Date maxDate;

	public DateFilter(Date minDate, Date maxDate) {
		this.minDate = minDate;
		this.maxDate = maxDate;
	}

	public Date getMinDate() {
		return minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	/**
	 * Whether data spanning startTime..endTime (epoch ms) lies at least partly within the dates.
	 */
	public boolean overlaps(long startTime, long endTime) {
		return (minDate == null || endTime >= minDate.getTime()) && (maxDate == null || startTime <= maxDate.getTime());
	}
}
