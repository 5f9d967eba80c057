/*
 * Saves a data-sync task from its UI form (new, or the one of its taskId) through
 * DataSyncTasksHandler for the calling user, and returns the form with the task's id. The handler
 * writes the audit entry.
 */
package zalmerio.flux.middleware.administration.executers;

import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.flux.middleware.rest.resources.administration.DataSyncTasksHandler;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class CreateDataSyncTaskBEExecuter extends BEExecuter {

	private DataSyncTaskResult dataSyncTaskResult;

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	@Override
	protected DataSyncTaskResult executeProcess() throws Exception {
		String taskId = new DataSyncTasksHandler().saveDataSyncTask(dataSyncTaskResult, getUserContext());
		dataSyncTaskResult.setTaskId(taskId);
		return dataSyncTaskResult;
	}

	public void setDataSyncTaskResult(DataSyncTaskResult dataSyncTaskResult) {
		this.dataSyncTaskResult = dataSyncTaskResult;
	}
}
