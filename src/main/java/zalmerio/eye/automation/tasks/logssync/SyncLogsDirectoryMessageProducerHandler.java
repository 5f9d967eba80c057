/*
 * Asks the source node to walk a directory (message "syncLogsDirectory") and takes its answer:
 * the file results and the errors of the walk.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

/**
 * Asks the source node to walk one directory; after the call, results and errors hold what it
 * answered.
 */
public class SyncLogsDirectoryMessageProducerHandler extends ZalmerioMessageProducerHandler {
	protected SynclogsDiretoryRequest request;
	protected List<SyncLogsFileResult> results;
	protected List<String> errors;

	public SyncLogsDirectoryMessageProducerHandler(SynclogsDiretoryRequest request) {
		this.request = request;
	}

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setHandlerKey(SyncLogsDirectoryConsumerHandler.HANDLER_KEY);
		message.setData(request);
		return message;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void responseArrived(ZalmeRioMessage response) {
		// On an error reply, results and errors stay null, so callers check hasError before
		// reading them.
		if (response.containsError()) {
			updateError(response);
			return;
		}
		// The consumer answers a two-item list: file results at index 0, walk errors at index 1.
		List<Object> data = (List<Object>) response.getData();
		results = (List<SyncLogsFileResult>) data.get(0);
		errors = (List<String>) data.get(1);
	}

	public List<SyncLogsFileResult> getResults() {
		return results;
	}

	public List<String> getErrors() {
		return errors;
	}
}
