/*
 * Makes the message that tells the other nodes of a cluster about a new commit of a log's data.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import zalmerio.common.messaging.ZalmeRioMessage;

public class UpdateLogDataInfoProducerHandler {
	public static final String HANDLER_KEY = "updateLogDataInfo";

	protected LogFileDataCommitWrapper dataCommitWrapper;

	public UpdateLogDataInfoProducerHandler(LogFileDataCommitWrapper dataCommitWrapper) {
		this.dataCommitWrapper = dataCommitWrapper;
	}

	public ZalmeRioMessage getMessageRequest() {
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setHandlerKey(HANDLER_KEY);
		message.setData(dataCommitWrapper);
		return message;
	}
}
