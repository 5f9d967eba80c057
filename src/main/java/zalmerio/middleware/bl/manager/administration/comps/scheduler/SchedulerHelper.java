/*
 * Converts between the UI schedule (SchedulerComponent) and the scheduler's own
 * (XpoScheduledOperation, an interval in ms).
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler;

import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;

public class SchedulerHelper
{
	/**
	 * The UI schedule of a scheduled operation: the largest unit that divides its interval; NEVER
	 * without an interval. The user and prefix are not needed here (nor in getCoreScheduler).
	 */
	public SchedulerComponent getSchedulerComponent(XpoScheduledOperation schedOp, UserContext userContext, String prefix)
	{
		SchedulerComponent component = new SchedulerComponent();
		long interval = schedOp == null ? -1 : schedOp.getInterval();
		SchedulerInterval[] units = SchedulerInterval.values();
		for (int i = units.length - 1; i > 0 && interval > 0; i--) {
			if (interval % units[i].getMillis() == 0 || i == 1) {
				component.setInterval(units[i]);
				component.setEvery(Math.max(1, interval / units[i].getMillis()));
				break;
			}
		}
		return component;
	}

	/** The scheduled operation (active) of a UI schedule. */
	public XpoScheduledOperation getCoreScheduler(SchedulerComponent component, UserContext userContext, String prefix)
	{
		XpoScheduledOperation schedOp = new XpoScheduledOperation();
		schedOp.setInterval(component.getEvery() * component.getInterval().getMillis());
		schedOp.setState(XpoScheduledOperation.STATE_ACTIVE);
		return schedOp;
	}
}
