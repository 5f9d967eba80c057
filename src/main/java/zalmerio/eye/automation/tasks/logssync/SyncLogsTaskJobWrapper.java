/*
 * Carries a log-sync task in the details of the job that ends its run.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

public class SyncLogsTaskJobWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	protected SyncLogsTask task;

	public SyncLogsTaskJobWrapper(SyncLogsTask task) {
		this.task = task;
	}

	public SyncLogsTask getTask() {
		return task;
	}
}
