/*
 * Answers a search of this node's logs sent by another node (ProxyRemoteSearcher, handler key
 * "remoteLogSearch"): the message data is the query, the response data its results.
 */
package zalmerio.eye.messaging.consumers.search;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class RemoteLogSearchConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, "search")) {
			responseMessage.setError("Not allowed to search: " + getErrorProperties(message));
			return;
		}
		try {
			if (!(message.getData() instanceof SearchQuery)) {
				responseMessage.setError("No search query in " + getErrorProperties(message));
				return;
			}
			// a searcher keeps the state of one search, so each message gets its own
			responseMessage.setData(new DefaultSearcher().search((SearchQuery) message.getData()));
		} catch (Exception e) {
			responseMessage.setError("Failed to search for " + getErrorProperties(message), e);
		}
	}
}
