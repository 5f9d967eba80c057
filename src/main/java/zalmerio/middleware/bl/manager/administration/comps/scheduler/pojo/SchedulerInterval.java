/*
 * The unit of a schedule's repeat interval in the UI (NEVER: no schedule).
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

public enum SchedulerInterval
{
	NEVER(0), MINUTES(60L * 1000), HOURS(60L * 60 * 1000), DAYS(24L * 60 * 60 * 1000), WEEKS(7L * 24 * 60 * 60 * 1000);

	private final long millis;

	SchedulerInterval(long millis)
	{
		this.millis = millis;
	}

	/** Length of one unit in ms. */
	public long getMillis()
	{
		return millis;
	}
}
