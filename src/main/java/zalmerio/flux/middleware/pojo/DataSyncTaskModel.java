/*
 * A data-sync (log sync) task as the tasks list shows it: status (IDLE / RUNNING), state
 * (ENABLED / SUSPENDED), schedule text and state, colours, and whether the repository is scanned.
 */
package zalmerio.flux.middleware.pojo;

import lombok.Getter;
import lombok.Setter;

import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

@Getter
@Setter
public class DataSyncTaskModel extends TaskModel
{
	private static final long serialVersionUID = 1L;

	private boolean scanLogs;
	private String status;
	private String state;
	private String schedule;
	private SchedulerState schedulerState;
	private String foregroundColor;
	private String backgroundColor;
}
