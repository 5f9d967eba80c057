/*
 * States of a scheduled task in the UI: the task enabled or suspended, its schedule active or
 * inactive.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums;

public enum SchedulerState
{
	ENABLED, SUSPENDED, ACTIVE, INACTIVE
}
