/*
 * Receives a task request, rebuilds the task, runs it as the requesting user and replies with the
 * task's status. The classKey property names the task type, and the message data holds the task's
 * JSON configuration. This is the format TaskExecuteMessageProducerHandler sends. A type is
 * resolved by instantiating the key through Configurator and keeping the class only if it is an
 * XpoTask. Every failure is reported as an error on the reply rather than thrown.
 */
package zalmerio.eye.automation.tasks.api;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.JSONUtil;

public class TaskExecuteConsumerHandler extends ZalmerioMessageConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {

		// Processing stops here when verify rejects the message for the "tasks" scope.
		if (!verify(message, "tasks"))
			return;

		String name = null;
		try {

			UserSecurity security = getUser(message);

			UserContext userContext = getUserContext(security);

			String classKey = (String) message.getProperty("classKey");
			String configData = (String) message.getData();

			XpoTask task = null;
			// A task is built only when the JSON data and classKey are both present and the key
			// resolves to an XpoTask type. Otherwise task stays null and the reply carries the
			// unsupported-configuration error.
			if (configData != null) {
				System.out.println("config data " + configData);
				if(classKey != null) {
					Class<?> taskClass = getTaskClass(classKey);
					if (taskClass != null)
						task = (XpoTask) JSONUtil.parseJSONFromString(taskClass, configData);
				}
			}

			if(task!= null)
				task.execute(new TaskExecutionContext(userContext));
			

			// The status is read after execute returns, so the reply reflects the state the task
			// recorded for this run.
			if (task != null)
				responseMessage.setData(task.getStatus());
			else {
				log.error("Un support task configuration " + configData);
				responseMessage.setError("Un support task configuration");
			}
		} catch (Exception e) {
			log.error("Failed to add account " + name + " for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to add account " + name + " for message " + getErrorProperties(message),
					e);
		}

	}

	/**
	 * Accepts data that is already an XpoTask object, or a JSON string whose classKey resolves as
	 * in messageArrived. Any other data type, or an unresolvable key, yields null.
	 */
	protected XpoTask createXpoTask(ZalmeRioMessage message) {
		String classKey = (String) message.getProperty("classKey");
		
		final Object data = message.getData();
		if (data instanceof XpoTask) {
			return (XpoTask) data;
		}
		
		if(data instanceof String) {
			String configData = (String) data;
			XpoTask task = null;
			if (configData != null && classKey != null) {
				Class<?> taskClass = getTaskClass(classKey);
				if (taskClass != null)
					task = (XpoTask) JSONUtil.parseJSONFromString(taskClass, configData);
			}
			return task;
		}
		return null;				
	}

	/**
	 * Creates a throwaway instance only to check its type, then returns that instance's runtime
	 * class. A key naming a non-task type gives null, so no parse is attempted.
	 */
	private static Class<?> getTaskClass(String classKey) {
		Object instance = Configurator.createInstance(classKey);
		return instance instanceof XpoTask ? instance.getClass() : null;
	}

}
