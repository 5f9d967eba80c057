/*
 * Converts between the UI schedule (SchedulerComponent) and the scheduler's own
 * (XpoScheduledOperation, an interval in ms).
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler;

import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;

public class SchedulerHelper
{
	/**
	 * The UI schedule of a scheduled operation (of the first of several): the largest unit that
	 * divides its interval; NEVER without an interval. The user and prefix are not needed here.
	 */
	public SchedulerComponent getSchedulerComponent(XpoScheduledOperation schedOp, UserContext userContext, String prefix)
	{
		if (schedOp instanceof MultiScheduledOperation multi && !multi.getSchedOps().isEmpty())
			schedOp = (XpoScheduledOperation) multi.getSchedOps().get(0);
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

	/** The scheduled operation (active) of a UI schedule; refused without a positive count. */
	public XpoScheduledOperation getCoreScheduler(SchedulerComponent component, UserContext userContext, String prefix) throws MiddlewareException
	{
		if (component.getInterval() == null || component.getInterval() == SchedulerInterval.NEVER || component.getEvery() <= 0)
			throw new MiddlewareException("Wrong schedule: every " + component.getEvery() + " " + component.getInterval());
		XpoScheduledOperation schedOp = new XpoScheduledOperation();
		schedOp.setInterval(component.getEvery() * component.getInterval().getMillis());
		schedOp.setState(XpoScheduledOperation.STATE_ACTIVE);
		return schedOp;
	}
}
