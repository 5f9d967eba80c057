/*
 * Carries a node runner in the details of its queue job.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

public class SyncLogsNodeRunnerJobWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	protected SyncLogsNodeRunner nodeRunner;

	public SyncLogsNodeRunnerJobWrapper(SyncLogsNodeRunner nodeRunner) {
		this.nodeRunner = nodeRunner;
	}

	public SyncLogsNodeRunner getNodeRunner() {
		return nodeRunner;
	}
}
