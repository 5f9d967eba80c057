/*
 * Turns sync-logs tasks into UI models and runs, deletes, forces maintenance operations on, and
 * saves them through XpoTaskManager. Each batch method walks the given ids and keeps going after a
 * failure. It collects the error texts and returns a GenericResult whose success is the AND of
 * every id's outcome, and it is false when the list is empty. saveDataSyncTask first builds and
 * checks the task with convertLogSyncTask, then attaches a scheduler, registers the task and
 * writes an audit entry. convert is the XpoTaskModelConverter entry point and hands off to
 * convertDataSyncTask.
 */
package zalmerio.flux.middleware.rest.resources.administration;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.ActionJobBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.flux.middleware.pojo.DataSyncTaskModel;
import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.flux.middleware.pojo.enums.DataSyncTaskOperation;
import zalmerio.flux.middleware.pojo.enums.DataSyncTaskStatus;
import zalmerio.flux.migration.SyncLogTasksHelper;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Tasks.XpoTaskModelConverter;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

public class DataSyncTasksHandler implements XpoTaskModelConverter{
	
	/**
	 * The logger is named after the runtime class, so subclasses log under their own name.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Together with PROP_SCHEDULER_NONE, this prefix forms the UI mapping key for the schedule
	 * text shown when a task has no schedule.
	 */
	public static final String MAPPINGS_PREFIX = "common_scheduler_";
	protected static final String PROP_SCHEDULER_NONE = "never";

	public TaskModel convertDataSyncTask(SyncLogsTask syncLogsTask) {
		DataSyncTaskModel result = new DataSyncTaskModel();
		
		// A null task gives an empty model, never null.
		if(syncLogsTask == null) {
			return result;
		}
		
		result.setId(syncLogsTask.getId());
		result.setName(syncLogsTask.getName());
		result.setDescription(syncLogsTask.getDescription());
		
		// With no scan config, scanLogs keeps the model's default.
		if(syncLogsTask.getLogsRepositoryScanConfig() != null) {
			result.setScanLogs(syncLogsTask.getLogsRepositoryScanConfig().isScanLogs());
		}
		
		String status = DataSyncTaskStatus.IDLE.name();
		// Being registered in the task manager is what counts as running; otherwise the status
		// stays IDLE.
		if(XpoTaskManager.getSingletonInstance().isRegistered(syncLogsTask.getId())) {
			status = DataSyncTaskStatus.RUNNING.name();
		}
		result.setStatus(status);

		//Scheduler
		XpoScheduledOperation xpoSchedOp = syncLogsTask.getSchedOp();
		
		// Without a scheduled operation, state stays ENABLED and schedulerState stays null. An
		// inactive operation gives SUSPENDED and INACTIVE.
		SchedulerState schedulerState = null;
		String state = SchedulerState.ENABLED.name();
		String schedStr = null;
		if(xpoSchedOp != null) {
			if(!xpoSchedOp.isActive()) {
				state = SchedulerState.SUSPENDED.name();
			}
			
			schedStr = ZalmerioUtil.convertSchedulerCronToDisplayFormatWithScheduler(xpoSchedOp);
			
			schedulerState = xpoSchedOp.isActive() ? SchedulerState.ACTIVE : SchedulerState.INACTIVE;
		}
		
		// This covers both a missing scheduler and a conversion that produced empty text.
		if (StringUtil.isEmpty(schedStr)) {
			schedStr = ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, PROP_SCHEDULER_NONE);
		}
		
		result.setSchedulerState(schedulerState);
		result.setSchedule(schedStr);
		result.setState(state);
		
		// For example, IDLE with SUSPENDED looks up the "idle_suspended" mapping. The same value
		// is used for both colors.
		String color = resolveForegroundColor(status, state);
		
		result.setForegroundColor(color);
		result.setBackgroundColor(color);
		
		return result;
	}
	
	/**
	 * Comparisons ignore case. Any pair not listed, such as RUNNING with SUSPENDED, returns null,
	 * so both colors end up null.
	 */
	private String resolveForegroundColor(String status, String state) {
		if(status.equalsIgnoreCase(DataSyncTaskStatus.RUNNING.name()) && 
				state.equalsIgnoreCase(SchedulerState.ENABLED.name()))
			return ModelConfigurationManager.getInstance().getUIMappingValue("data_sync_", "running_enabled");
		
		if(status.equalsIgnoreCase(DataSyncTaskStatus.IDLE.name()) && 
				state.equalsIgnoreCase(SchedulerState.ENABLED.name()))
			return ModelConfigurationManager.getInstance().getUIMappingValue("data_sync_", "idle_enabled");
		
		if(status.equalsIgnoreCase(DataSyncTaskStatus.IDLE.name()) && 
				state.equalsIgnoreCase(SchedulerState.SUSPENDED.name()))
			return ModelConfigurationManager.getInstance().getUIMappingValue("data_sync_", "idle_suspended");
		
		if(status.equalsIgnoreCase(DataSyncTaskStatus.ERROR.name()) && 
				state.equalsIgnoreCase(SchedulerState.ENABLED.name()))
			return ModelConfigurationManager.getInstance().getUIMappingValue("data_sync_", "error_enabled");
		

		return null;
	}


	/**
	 * Runs each listed sync task once. A failure on one id does not stop the rest. For example,
	 * with ids [a, b] where a runs and b is not found, success is false and the errors hold only
	 * "Could not find data sync task".
	 */
	public GenericResult executeDataSyncTask(UserContext userContext, MultipleIdsInput dataSyncTaskIds) {
        XpoTaskManager taskmgr = XpoTaskManager.getInstance();
        SyncLogsTask task = null;
        boolean success = true;
        List<String> errorsList = new ArrayList<String>();
        
        List<String> ids = dataSyncTaskIds.getIds();
		if (CollectionUtils.isNotEmpty(ids)) 
		{
			for (String dataSyncTaskId : ids) {
				XpoTask xpoTask = taskmgr.getXpoTaskById(dataSyncTaskId);
				// The check fails for a missing id as well as for a task of another type.
				if(xpoTask instanceof SyncLogsTask) 
				{
					task = (SyncLogsTask) xpoTask;
		            try 
		            {	        
		            	// The caller's user context goes into the execution context of the run.
		            	task.execute(new TaskExecutionContext(userContext));

						success &= true;
						// The audit entry is written only after execute returns without throwing.
						AuditManager.getInstance().write(10, userContext, "CHANGE", "Execute data sync task", "TASKS",  "Execute data sync task " + task.getName() + " manually");
		            }
		            catch(Exception e)
		            {
		            	log.error("Failed to execute task " + task.getName() + " with id " + dataSyncTaskId, e);
		            	errorsList.add("Failed to execute task " + task.getName() + " with error: " + e.getMessage());
		            	success &= false;
		            }
				}
				else 
				{
					log.error("Could not find data sync task with id: " + dataSyncTaskId);
					errorsList.add("Could not find data sync task");
					success &= false;
				}
			}
		}
		else 
		{
			log.error("Data sync task ids are empty");
			errorsList.add("Data sync task ids are empty");
			success = false;
		}

		return new GenericResult(success, errorsList); 
	}
	
	/**
	 * Removes each listed task. Only a null check is made, so a task of any type can be removed
	 * here, not just sync tasks.
	 */
	public GenericResult deleteDataSyncTask(UserContext userContext, MultipleIdsInput dataSyncTaskIds) {
		boolean success = true;
		List<String> errorsList = new ArrayList<String>();
		List<String> ids = dataSyncTaskIds.getIds();
		
		if (CollectionUtils.isNotEmpty(ids)) 
		{
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			for (String dataSyncTaskId : ids) 
			{
				XpoTask task = taskmgr.getXpoTaskById(dataSyncTaskId);
				if(task != null) {
					// The name is read before removal so the audit and error texts can still use
					// it afterwards.
					String name = task.getName();
					try 
					{
						taskmgr.removeTask(dataSyncTaskId, userContext);
						
						success &= true;
						AuditManager.getInstance().write(10, userContext, "CHANGE", "Delete task" , "ACCOUNTS", "Delete task " + name);
					}
					catch(Exception ex)
					{
						log.error("Failed to delete task " + name + " with id " + dataSyncTaskId, ex);
						errorsList.add("Failed to delete task " + name + " with error: " + ex.getMessage());
						success &= false;
					}	
				}
				else 
				{
					log.error("Failed to find data sync task with id " + dataSyncTaskId);
					errorsList.add("Failed to find data sync task");
					success &= false;
				}
			}
		}
		else 
		{
			log.error("No task was given, please refresh and try again");
			errorsList.add("No task was given, please refresh and try again");
			success = false;
		}

		return new GenericResult(success, errorsList);
	}

	/**
	 * Asks SyncLogTasksHelper to write a marker file per id for the chosen operation. There is no
	 * user context and no audit entry. An operation outside the three cases leaves idSuccess true,
	 * so the id counts as done.
	 */
	public GenericResult executeForceOperations(MultipleIdsInput dataSyncTaskIds, DataSyncTaskOperation operation)
	{
		boolean success = true;
		List<String> errorsList = new ArrayList<String>();
		List<String> ids = dataSyncTaskIds.getIds();
		List<String> failedIds = new ArrayList<String>();

		if(CollectionUtils.isNotEmpty(ids))
		{
			for(String dataSyncTaskId : ids)
			{
				// result of the operation for this id only
				boolean idSuccess = true;
				switch(operation)
				{
				case FORCE_DATA_SYNC_ALL:
					idSuccess = SyncLogTasksHelper.writeSyncLogsTaskRecreateDataFile(dataSyncTaskId);
					break;
				case FORCE_DATA_SYNC_CHECKSUM_MISMATCH:
					idSuccess = SyncLogTasksHelper.writeSyncLogsTaskChecksumUpdateFile(dataSyncTaskId);
					break;
				case RECONSTRUCT_CONFIGURATION:
					idSuccess = SyncLogTasksHelper.writeSyncLogsTaskFullScanFile(dataSyncTaskId);
					break;
				default:
					break;
				}
				success &= idSuccess;

				// Failed ids are gathered so one message can report them all after the loop. For
				// example, ids [1, 2, 3] with only 2 failing gives success false and a message
				// naming [2].
				if(!idSuccess)
				{
					failedIds.add(dataSyncTaskId);
				}
			}

			if(!success)
			{
				log.error("Failed to complete the operation, for the below ids: " + failedIds.toString() + ". Please try again.");
				errorsList.add("Failed to complete the operation, for the below ids: " + failedIds.toString() + ". Please try again.");
			}
		}
		else
		{
			log.error("No tasks to execute the operation on.");
			errorsList.add("No tasks to execute the operation on.");
			success = false;
		}

		return new GenericResult(success, errorsList);
	}

	
	
	/**
	 * Builds and checks the task, attaches a scheduler, registers the task with the manager and
	 * returns its id. Validation errors from convertLogSyncTask are thrown before the try, so they
	 * reach the caller unwrapped. Errors while building the scheduler are wrapped in a
	 * MiddlewareException.
	 */
	public String saveDataSyncTask(DataSyncTaskResult dataSyncTaskResult, UserContext userContext) throws MiddlewareException {
		SyncLogsTask task = convertLogSyncTask(dataSyncTaskResult, false);
		SchedulerHelper helper = new SchedulerHelper();
			
		try {
			ActionJobBuilder jobBuilder = new ActionJobBuilder();
			String actionId = "action_id_" + Instant.now().toEpochMilli();
			jobBuilder.setActionId(actionId);
			
			SchedulerComponent schedulerComponent = dataSyncTaskResult.getScheduler();
			// A scheduler is attached for an interval other than NEVER that does not use the
			// parent's schedule, and NEVER removes the task's schedule. With the parent's schedule
			// the task keeps whatever schedOp convertLogSyncTask left on it.
			if(!schedulerComponent.getInterval().equals(SchedulerInterval.NEVER) && !schedulerComponent.isUseParents()) {
				XpoScheduledOperation schedOp = helper.getCoreScheduler(schedulerComponent, null, "logsync_");
				// When the helper returns a multi-operation, only its first child is kept and the
				// others are dropped.
				if(schedOp instanceof MultiScheduledOperation multiScheduledOperation) {
					List childOps = multiScheduledOperation.getSchedOps();
					if(childOps != null && childOps.size() > 0) {
						schedOp = (XpoScheduledOperation) childOps.get(0);
					}							
				}
				
				// The job class is set to ActionJob whatever getCoreScheduler produced.
				schedOp.getDetails().setJobClass(ActionJob.class);
				schedOp.setState(XpoScheduledOperation.STATE_ACTIVE);
				task.setSchedOp(schedOp);			
			} else if(schedulerComponent.getInterval().equals(SchedulerInterval.NEVER)) {
				task.setSchedOp(null);
			}
								
		} catch (Exception e) {
			throw new MiddlewareException(e.getMessage(), e);
		}
		
		// Every task saved here is marked master-only.
		task.setMasterOnly(true);
		
		XpoTaskManager taskmgr = XpoTaskManager.getInstance();
		// The audit entry is written only after addXpoTask returns without throwing.
		taskmgr.addXpoTask(task, userContext);
		
		AuditManager.getInstance().write(10, userContext, "CHANGE", "task added/edited", "TASKS", "DataSync task added/edited " + task.getName());
		return task.getId();
	}
	
	/**
	 * Checks the input in a fixed order: input present, name present, then a configuration path or
	 * an account. A given path must end in ".xml" and must exist on disk. The suffix check is
	 * case-sensitive, so "conf.XML" is rejected. It then fills in a SyncLogsTask, reusing a task
	 * from the manager when one is found; its cached configuration is dropped, so the next use
	 * loads it from the new path or account.
	 */
	public  SyncLogsTask convertLogSyncTask(DataSyncTaskResult input,  boolean generateTaskId) throws MiddlewareException
	{
    	if(input == null) {
    		throw new MiddlewareException("no input was provided");
    	}
		
		if(StringUtil.isEmpty(input.getName())) {
			throw new MiddlewareException("no name was provided");
		}
		
		if(StringUtil.isEmpty(input.getConfFilePath()) && StringUtil.isEmpty(input.getAccountId())) {
			throw new MiddlewareException("No configuration file or account provided");
		}
		
		if(StringUtil.isNotEmpty(input.getConfFilePath()) && !input.getConfFilePath().endsWith(".xml")) {
			throw new MiddlewareException("Configuration file must be in XML format");
		}
		
		if(StringUtil.isNotEmpty(input.getConfFilePath()) && !new File(input.getConfFilePath()).exists()) {
			throw new MiddlewareException("Configuration file does not exist");
		}
		
		SyncLogsTask task = null;
		String taskId = input.getTaskId();
		
		if(StringUtil.isNotEmpty(taskId)) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			task = (SyncLogsTask)taskmgr.getXpoTaskById(taskId);
		} 
		
		// A new task gets the current time in milliseconds as its id only when the input id is
		// empty and generateTaskId is true. Otherwise it takes the input id as given.
		if(task == null) {
			task = new SyncLogsTask();
			if((taskId == null || taskId.length() == 0) && generateTaskId) {
				task.setId(String.valueOf(System.currentTimeMillis()));
			}
			else {
				task.setId(taskId);
			}
		}

		// These setters copy the input's values even when they are empty. For example, the
		// configuration path is null when only an account was given.
		task.setName(input.getName());
		task.setDescription(input.getDesc());
		
		task.setSyncLogsConfigurationFilePath(input.getConfFilePath());
		
		task.setAccountId(input.getAccountId());
		task.setConfig(null);
		
		return task;
	}


	/**
	 * The argument is cast to SyncLogsTask, so any other task type throws ClassCastException. A
	 * null argument passes the cast and yields an empty model.
	 */
	@Override
	public TaskModel convert(XpoTask xpoTask) {
		return convertDataSyncTask((SyncLogsTask)xpoTask);
	}
	
	
}
