/*
 * Runs a task on request of an "executeTask" message and returns the task's status in the
 * response. The task comes from the message payload when it is one, or from the task manager by id
 * and then by name. A clone of that task is run, with a TaskExecutionContext when the sender
 * resolves to a user context, and the run is audited. If no task is found, the response carries an
 * error. Any exception is logged and set as the response error together with the message's
 * properties.
 */
package zalmerio.eye.messaging.consumers.admin.tasks;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.JSONUtil;

public class ExecuteTaskConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message)  {
		// Returns at once when verify rejects the message for "executeTask".
		if (!verify(message, "executeTask")) { return; }
		
		// Declared outside the try so the catch message can name the task; it is still null if the
		// failure comes before the property is read.
		String name = null;
		
		try 
		{
			SiteManagment.getInstance();
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			admin.getServerAdministrator();
			
			UserSecurity security = getUser(message);
			UserContext userContext = getUserContext(security);
			
			XpoTaskManager tasksMgr = XpoTaskManager.getInstance();
			name = (String)message.getProperty("name");
			String id = (String)message.getProperty("id");
			// A task carried in the payload takes precedence over both id and name.
			XpoTask task = createXpoTask(message);
			if (task == null) {
				// Fall back to looking the task up by id, then by name
				task = (id != null && id.length() != 0 ? tasksMgr.getXpoTaskById(id) : null);
				
				if (task == null && name != null && name.length() > 0) {
					task = tasksMgr.getXpoTaskByName(name);
				}
			}
			if (task == null) {
				// The error names the task when a non-blank name was sent; otherwise it reports
				// the id, which may be null.
				if (name != null && !name.trim().equals("")) {
					responseMessage.setError("No task to execute with name " + name);
					log.error("No task to execute with name " + name);
				} else {
					responseMessage.setError("No task to execute with id " + id);
					log.error("No task to execute with id " + id);
				}
				return;
			}
			// The clone is what runs, not the instance resolved above; the name is re-read from it
			// so the audit entry uses the task's own name.
			task = (XpoTask)task.clone();
			name = task.getName();
			
			
			if (task != null) {
				if (userContext != null) {
					task.execute(new TaskExecutionContext(userContext));
				} else {
					task.execute();
				}
			}
			
			if (task != null) {
				// The status is read after execute returns.
				responseMessage.setData(task.getStatus());
			}
			
			//Audit
			AuditManager.getInstance().write(10, userContext, "CHANGE", "execute task", "TASKS", "execute task " + name);
	 	} catch (Exception e) {
	 		String msg = "Failed to execute task " + name + " for message " + getErrorProperties(message);
			log.error(msg, e);
			responseMessage.setError(msg, e);
		}
	}

	/**
	 * Returns an XpoTask payload as is. A String payload is parsed as JSON into the class of a
	 * fresh instance made from classKey, so it yields null when classKey is absent. Any other
	 * payload yields null. A parsed object that is not an XpoTask throws ClassCastException, which
	 * the caller's catch handles.
	 */
	protected XpoTask createXpoTask(ZalmeRioMessage message) {
		String classKey = (String)message.getProperty("classKey");
		Object data =  message.getData();
		if (data instanceof XpoTask)
			return (XpoTask)data;
		else if (data instanceof String) {
			String configData = (String)data;
			XpoTask task = null;
			if (configData != null && classKey != null) {
				Object instance  = Configurator.createInstance(classKey);
				task = (XpoTask)JSONUtil.parseJSONFromString(instance.getClass(), configData);
			} 
			return task;
		} else {
			return null;
		}
	}

}
