/*
 * Date filters of scans: the default one of the setting "scan.defaultDateFilter" (a time such
 * as "30d"; none when unset) and the filter time type of a unit name.
 */
package zalmerio.eye.admin.helpers;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.util.DateUtil;

public class DateFilterHelper {

	/** The default date filter of scans, or null when none is set. */
	public static DateFilter createDefaultDateFilter(String logId) {
		String desc = Configuration.getInstance().getPropertiesManager().getProperty("scan.defaultDateFilter", "");
		if (desc.trim().isEmpty())
			return null;
		long interval = DateUtil.getDescriptiveTimeInterval(desc.trim());
		if (interval <= 0)
			return null;
		DateFilter filter = new DateFilter();
		filter.setTimeOpType(1);
		filter.setTimeType(1);
		filter.setTimeGap((int) (interval / 60000L));
		filter.updateMinTime();
		return filter;
	}

	/** 0 day, 1 minute, 2 hour, 3 week, 4 month; -1 for another unit. */
	public static int getDateFilterTimeType(String unit) {
		long ms = DateUtil.getTimeUnitByDesc(unit);
		if (ms == 86400000L)
			return 0;
		if (ms == 60000L)
			return 1;
		if (ms == 3600000L)
			return 2;
		if (ms == 7L * 86400000L)
			return 3;
		if (ms == 30L * 86400000L)
			return 4;
		return -1;
	}
}
