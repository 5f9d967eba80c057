/*
 * Answers whether a log of this node is indexed, asked by another node (ProxyRemoteSearcher,
 * handler key "remoteLogIsIndexed", the log id in the property "id"): the response data is a
 * Boolean.
 */
package zalmerio.eye.messaging.consumers.search;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class RemoteLogIsIndexedConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, "search")) {
			responseMessage.setError("Not allowed to search: " + getErrorProperties(message));
			return;
		}
		String id = (String) message.getProperty("id");
		if (id == null || id.length() == 0) {
			responseMessage.setError("No log id in " + getErrorProperties(message));
			return;
		}
		responseMessage.setData(Boolean.valueOf(SearchEngineManager.getInstance().getDefaultSearchAdapter().isIndexed(new IndexedObject(id))));
	}
}
