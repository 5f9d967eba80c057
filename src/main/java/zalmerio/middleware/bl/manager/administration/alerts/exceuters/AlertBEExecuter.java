/*
 * Loads the alert, or else the task, of an id: the data that fills a task form.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;

public class AlertBEExecuter extends BEExecuter
{
	private String taskId;

	@Override
	protected Object executeProcess() throws Exception
	{
		Object result = new AlertsHandler().getAlertById(taskId);
		if (result == null)
			result = XpoTaskManager.getInstance().getXpoTaskById(taskId);
		if (result == null)
			throw new MiddlewareMissingResourceException("No task with id " + taskId);
		return result;
	}

	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}
}
