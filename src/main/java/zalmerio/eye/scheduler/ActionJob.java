/*
 * The scheduled job of a task: runs a copy of the stored task of that id (on the master only
 * for a master-only task).
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;

public class ActionJob {
	private static final Logger log = Logger.getLogger(ActionJob.class);

	public void execute(String actionId) {
		XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(actionId);
		if (task == null) {
			log.warn("No task " + actionId + " to run on schedule");
			return;
		}
		if (task.isMasterOnly() && !Configuration.getInstance().isMaster())
			return;
		try {
			((XpoTask) task.clone()).execute();
		} catch (Throwable e) {
			log.error("Scheduled task " + task.getName() + " (" + actionId + ") failed", e);
		}
	}
}
