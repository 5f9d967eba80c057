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

	/** With time op type 1: the last "time gap" units (type 0 day, 1 minute, 2 hour, 3 week, 4 month) up to now. */
	protected int timeOpType = 1;
	protected int timeType = 0;
	protected int timeGap = 0;

	public DateFilter() {
	}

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

	/** Sets the earliest time of the window from now. */
	public void updateMinTime() {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		int field;
		switch (timeType) {
		case 1: field = java.util.Calendar.MINUTE; break;
		case 2: field = java.util.Calendar.HOUR_OF_DAY; break;
		case 3: field = java.util.Calendar.WEEK_OF_YEAR; break;
		case 4: field = java.util.Calendar.MONTH; break;
		default: field = java.util.Calendar.DAY_OF_MONTH;
		}
		cal.add(field, -timeGap);
		minDate = cal.getTime();
	}

	public void setTimeOpType(int timeOpType) {
		this.timeOpType = timeOpType;
	}

	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}

	public void setTimeGap(int timeGap) {
		this.timeGap = timeGap;
	}
}
