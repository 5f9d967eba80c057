/*
 * Static helpers on dates, time steps and descriptive time intervals.
 */
package zalmerio.eye.util;

import java.util.Calendar;
import java.util.TimeZone;
import org.apache.log4j.Logger;

public class DateUtil
{
	private static final Logger log = Logger.getLogger(DateUtil.class);

	/**
	 * Milliseconds of one time unit named by its description: ms, s/sec/second(s),
	 * m/min/minute(s), h/hour(s), d/day(s), w/week(s), M/mo/month(s) (30 days), y/year(s) (365
	 * days). An unknown description gives -1.
	 */
	public static long getTimeUnitByDesc(String desc)
	{
		if (desc == null)
		{
			return -1;
		}
		String unit = desc.trim();
		if (unit.equals("M"))
		{
			return 30L * 24 * 60 * 60 * 1000;
		}
		switch (unit.toLowerCase())
		{
			case "ms":
				return 1;
			case "s": case "sec": case "second": case "seconds":
				return 1000;
			case "m": case "min": case "minute": case "minutes":
				return 60L * 1000;
			case "h": case "hour": case "hours":
				return 60L * 60 * 1000;
			case "d": case "day": case "days":
				return 24L * 60 * 60 * 1000;
			case "w": case "week": case "weeks":
				return 7L * 24 * 60 * 60 * 1000;
			case "mo": case "month": case "months":
				return 30L * 24 * 60 * 60 * 1000;
			case "y": case "year": case "years":
				return 365L * 24 * 60 * 60 * 1000;
			default:
				return -1;
		}
	}

	/**
	 * Length in milliseconds (a duration, not a point in time) of a descriptive interval such as
	 * "7d", "12h" or "30 minutes": a whole number followed by a unit of getTimeUnitByDesc, so "1d"
	 * gives 86 400 000. A bare number counts as milliseconds. Text that can't be read gives -1.
	 */
	public static long getDescriptiveTimeInterval(String desc)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(-?\\d+)\\s*([a-zA-Z]*)\\s*").matcher(desc == null ? "" : desc);
		if (m.matches())
		{
			long unit = m.group(2).isEmpty() ? 1 : getTimeUnitByDesc(m.group(2));
			if (unit > 0)
			{
				return Long.parseLong(m.group(1)) * unit;
			}
		}
		log.warn("Unreadable time interval: " + desc);
		return -1;
	}

	/** Step lengths (ms) offered for results over time, shortest first; the last is a 30-day month. */
	private static final long[] STEPS = {1000L, 5000L, 10000L, 30000L, 60000L, 300000L, 600000L, 1800000L, 3600000L, 10800000L, 21600000L, 43200000L, 86400000L, 604800000L, 2592000000L};

	/** Most time steps a time range is split into for results over time. */
	public static final int MAX_STEPS_IN_RANGE = 100;

	/**
	 * The shortest step that splits [start, end] into at most MAX_STEPS_IN_RANGE steps (whole
	 * months beyond that); -1 when the range is not set.
	 */
	public static long getSteps(long start, long end)
	{
		if (start < 0 || end < 0 || end < start)
		{
			return -1;
		}
		long range = end - start;
		for (long step : STEPS)
		{
			if (range / step <= MAX_STEPS_IN_RANGE)
			{
				return step;
			}
		}
		long month = STEPS[STEPS.length - 1];
		return (range / (MAX_STEPS_IN_RANGE * month) + 1) * month;
	}

	/**
	 * The step the data of a search over [start, end] is collected by; -1 without a range.
	 */
	public static long getDataSteps(long start, long end)
	{
		return getSteps(start, end);
	}

	/**
	 * Start of the step holding time, steps counted from midnight 1970-01-01 in the calendar's zone.
	 */
	public static long getStartTimeByStep(long time, long step, Calendar cal)
	{
		long offset = cal.getTimeZone().getOffset(time);
		return time - Math.floorMod(time + offset, step);
	}

	/**
	 * Start of the step holding time, steps counted from queryStart.
	 */
	public static long getStartTimeByStep(long queryStart, long time, long step, Calendar cal)
	{
		return queryStart + Math.floorDiv(time - queryStart, step) * step;
	}

	/**
	 * Midnight of the first day of time's month, in the calendar's zone.
	 */
	public static long getMonthStartTime(long time, Calendar cal)
	{
		return getMonthStartTime(time, 0, cal);
	}

	/**
	 * Midnight of the first day of the month months after time's month, in the calendar's zone.
	 */
	public static long getMonthStartTime(long time, int months, Calendar cal)
	{
		cal.setTimeInMillis(time);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MONTH, months);
		return cal.getTimeInMillis();
	}

	/**
	 * A time read as wall-clock time of zone from, given as the same wall-clock time in zone to.
	 */
	public static long adjustTimestampToTimezone(TimeZone to, TimeZone from, long time)
	{
		if (to == null || from == null)
		{
			return time;
		}
		return time + from.getOffset(time) - to.getOffset(time);
	}

	/**
	 * A duration in milliseconds as text in its largest whole unit, e.g. "1 minute", "90 seconds".
	 */
	public static String formatTime(long millis)
	{
		long[] units = {3600000L, 60000L, 1000L};
		String[] names = {"hour", "minute", "second"};
		for (int i = 0; i < units.length; i++)
		{
			if (millis >= units[i] && millis % units[i] == 0)
				return (millis / units[i]) + " " + names[i] + (millis / units[i] == 1 ? "" : "s");
		}
		return millis + " milliseconds";
	}

	/**
	 * A time in milliseconds as the local date and time, "yyyy-MM-dd HH:mm:ss".
	 */
	public static String formatDate(long millis)
	{
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(millis));
	}
}
