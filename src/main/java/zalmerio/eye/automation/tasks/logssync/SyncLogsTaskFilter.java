/*
 * Picks the log-sync tasks.
 */
package zalmerio.eye.automation.tasks.logssync;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskFilter;

/**
 * Accepts every SyncLogsTask, subclasses included; a null task is rejected, because instanceof is
 * false for null.
 */
public class SyncLogsTaskFilter implements XpoTaskFilter {
	public boolean accept(XpoTask task) {
		return task instanceof SyncLogsTask;
	}
}
