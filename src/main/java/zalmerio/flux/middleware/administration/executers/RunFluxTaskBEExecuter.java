/*
 * Runs one sync-logs task right away. setTask must be called first, and each run installs a
 * freshly built FluxExecuteJobFlowRunner before executing. The same task object is returned as the
 * result.
 */
package zalmerio.flux.middleware.administration.executers;

import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.flow.FluxExecuteJobFlowRunner;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class RunFluxTaskBEExecuter extends BEExecuter {

	private SyncLogsTask task;

	/* (non-Javadoc)
	 * @see zalmerio.middleware.bl.commons.core.BEExecuter#executeProcess()
	 */
	@Override
	protected Object executeProcess() throws Exception {
		// The runner is replaced on every run, so any runner already set on the task is dropped.
		task.setFlowRunner(FluxExecuteJobFlowRunner.builder().build());
		task.execute();
		return task;
	}

	/**
	 * @param task the task to set
	 */
	public void setTask(SyncLogsTask task) {
		this.task = task;
	}

}
