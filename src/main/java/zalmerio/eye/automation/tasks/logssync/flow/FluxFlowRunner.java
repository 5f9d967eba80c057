/*
 * Contract for running a sync-logs task and reporting success as a boolean.
 */
package zalmerio.eye.automation.tasks.logssync.flow;

import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.common.JobStatus;

public interface FluxFlowRunner {

	boolean run(SyncLogsTask task, JobStatus jobStatus);

}
