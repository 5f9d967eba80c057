/*
 * A time window of data: with time op type 1, the last "time gap" units (type 0 day, 1 minute,
 * 2 hour, 3 week, 4 month) up to now; updateMinTime works out its earliest time.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class DateFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int timeOpType = 1;
	protected int timeType = 0;
	protected int timeGap = 0;
	protected Date minDate;

	/** Sets the earliest time of the window from now. */
	public void updateMinTime() {
		Calendar cal = Calendar.getInstance();
		int field;
		switch (timeType) {
		case 1: field = Calendar.MINUTE; break;
		case 2: field = Calendar.HOUR_OF_DAY; break;
		case 3: field = Calendar.WEEK_OF_YEAR; break;
		case 4: field = Calendar.MONTH; break;
		default: field = Calendar.DAY_OF_MONTH;
		}
		cal.add(field, -timeGap);
		minDate = cal.getTime();
	}

	public Date getMinDate() {
		return minDate;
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
