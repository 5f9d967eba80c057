/*
 * Client side of the task exchange. It builds an executeTask request carrying the task's class
 * name and JSON form, then stores either the returned JobStatus or the error. Lombok's chained
 * setters let callers write new handler().setTask(task).
 */
package zalmerio.eye.automation.tasks.api;

import lombok.Data;
import lombok.experimental.Accessors;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.util.JSONUtil;

@Data
@Accessors(chain = true)
public class TaskExecuteMessageProducerHandler extends ZalmerioMessageProducerHandler {
	protected XpoTask task;
	protected JobStatus resultStatus;

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("executeTask");
		if(task!=null) {
			// The consumer rebuilds the task by instantiating this class name and parsing the JSON
			// into it.
			msg.setProperty("classKey", task.getClass().getName());
			String config = JSONUtil.stringify(task);
			if(config!=null) {
				msg.setData(config);
			}
		}
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		if (!response.containsError()) {
			// The response data is cast directly, because the consumer puts the task's JobStatus
			// object there as-is.
			JobStatus status = (JobStatus)response.getData();
			setResultStatus(status);
		} else
			updateError(response);
	}
}
