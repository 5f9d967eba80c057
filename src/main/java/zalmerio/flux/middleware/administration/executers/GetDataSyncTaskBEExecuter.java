/*
 * Loads one sync-logs task by id into a DataSyncTaskResult, either for viewing or as the base for
 * a copy. The caller sets the id and the duplicate flag through the setters before BEExecuter runs
 * executeProcess. The audit message records the call as a view of tasks.
 */
package zalmerio.flux.middleware.administration.executers;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

public class GetDataSyncTaskBEExecuter extends BEExecuter {

	private String dataSyncTaskId;
	private boolean duplicate;
	
	public AuditMessage getAuditMessage() {
		this.getUserContext();
		return new AuditMessage("View tasks", AuditActionType.VIEW, AuditActionContext.TASKS);
	}
	

	/* (non-Javadoc)
	 * @see zalmerio.middleware.bl.commons.core.BEExecuter#executeProcess()
	 */
	@Override
	protected DataSyncTaskResult executeProcess() throws Exception {
		// If no id was set, this empty result is returned with no error message added.
		DataSyncTaskResult ret = new DataSyncTaskResult();
		
		XpoTaskManager taskmgr = XpoTaskManager.getInstance();
		if(StringUtil.isNotEmpty(dataSyncTaskId)) {
			XpoTask task = taskmgr.getXpoTaskById(dataSyncTaskId);
			// A missing id and a task of another type both fall through to the else branch. The
			// pattern variable gives typed access to the sync-specific getters.
			if(task instanceof SyncLogsTask syncLogsTask) {
				ret.setDesc(task.getDescription());

				// When duplicating, the name gets a suffix and taskId is left unset, so the result
				// does not carry the source task's id.
				if(duplicate) {
					ret.setName(task.getName() + " - duplicated");
				}
				else {
					ret.setName(task.getName());
					ret.setTaskId(syncLogsTask.getId());
				}
								
				// The scheduler field stays unset when the task has no scheduled operation.
				if(syncLogsTask.getSchedOp() != null) {
					
					SchedulerHelper helper = new SchedulerHelper();
					SchedulerComponent component = helper.getSchedulerComponent(syncLogsTask.getSchedOp(), null, null);
					ret.setScheduler(component);
				}
				
				ret.setConfFilePath(syncLogsTask.getSyncLogsConfigurationFilePath());
				ret.setAccountId(syncLogsTask.getAccountId());
				
			}
			else {
				// The error goes into the result for the caller and also into the log together
				// with the id.
				ret.addErrorMessage("no task with this id was found");
				log.error("no task with this id was found with id = " + dataSyncTaskId);
			}
		}
		return ret;
	}

	/**
	 * @param dataSyncTaskId the dataSyncTaskId to set
	 */
	public void setDataSyncTaskId(String dataSyncTaskId) {
		this.dataSyncTaskId = dataSyncTaskId;
	}

	/**
	 * @param duplicate the duplicate to set
	 */
	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

}
