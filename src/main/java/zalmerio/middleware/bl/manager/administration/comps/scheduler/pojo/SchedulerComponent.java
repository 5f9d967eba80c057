/*
 * The schedule of a task as the UI edits it: run every "every" units of "interval" (NEVER: not
 * scheduled), or follow the parent's schedule (useParents).
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SchedulerComponent
{
	private SchedulerInterval interval = SchedulerInterval.NEVER;
	private long every = 1;
	private boolean useParents;
}
