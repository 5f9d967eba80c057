/*
 * Runs a task remotely by sending it through a TaskExecuteMessageProducerHandler via
 * APIMessagingUtil.runApi with the given user context and node path. It returns the resulting
 * JobStatus and rethrows any handler error as a RuntimeException.
 */
package zalmerio.eye.automation.tasks.api;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.api.APIMessagingUtil;

public class TasksAPIHelper {
	public static JobStatus executeTask(XpoTask task, UserContext userContext, String nodePath) {
		TaskExecuteMessageProducerHandler handler = new TaskExecuteMessageProducerHandler().setTask(task);
		APIMessagingUtil.runApi(userContext, nodePath, handler);
		if(handler.hasError()) {
			throw new RuntimeException(handler.getError(), handler.getCause());
		}else {
			return handler.getResultStatus();
		}		
	}
}
