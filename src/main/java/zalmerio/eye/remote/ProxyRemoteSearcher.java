/*
 * Searches of logs that lie on another node: the query (or the index question) goes to the node
 * as a message over the node's client communication (handler keys "remoteLogSearch" and
 * "remoteLogIsIndexed") and the node's answer comes back.
 */
package zalmerio.eye.remote;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchQuery;
import zalmerio.eye.data.index.SearchResults;

public class ProxyRemoteSearcher {
	private static final Logger log = Logger.getLogger(ProxyRemoteSearcher.class);

	public static final String SEARCH_HANDLER_KEY = "remoteLogSearch";
	public static final String IS_INDEXED_HANDLER_KEY = "remoteLogIsIndexed";

	protected ZalmeRioClientCommunication comMgr;
	protected String remoteLogId;

	public ProxyRemoteSearcher(ZalmeRioClientCommunication comMgr, String remoteLogId) {
		this.comMgr = comMgr;
		this.remoteLogId = remoteLogId;
	}

	/**
	 * The node's results of the query; null when the node can't be reached or answers with an
	 * error.
	 */
	public SearchResults search(SearchQuery query) {
		ZalmeRioMessage request = new ZalmeRioMessage();
		request.setHandlerKey(SEARCH_HANDLER_KEY);
		request.setData(query);
		ZalmeRioMessage response = send(request);
		if (response == null || !(response.getData() instanceof SearchResults)) {
			return null;
		}
		return (SearchResults) response.getData();
	}

	public boolean isIndexed(IndexedObject o) {
		ZalmeRioMessage request = new ZalmeRioMessage();
		request.setHandlerKey(IS_INDEXED_HANDLER_KEY);
		request.setProperty("id", o.getId());
		ZalmeRioMessage response = send(request);
		return response != null && Boolean.TRUE.equals(response.getData());
	}

	protected ZalmeRioMessage send(ZalmeRioMessage request) {
		if (comMgr == null) {
			log.error("No communication to the node of log " + remoteLogId);
			return null;
		}
		try {
			if (comMgr.getSessionId() == null) {
				comMgr.connect();
			}
			ZalmeRioMessageExecuter executer = comMgr.createZalmeRioMessageExecuter();
			executer.sendMessage(request);
			ZalmeRioMessage response = executer.receiveMessage();
			if (response != null && response.containsError()) {
				log.error("Node failed " + request.getHandlerKey() + " for log " + remoteLogId + ": " + response.getError());
				return null;
			}
			return response;
		} catch (Exception e) {
			log.error("Failed to send " + request.getHandlerKey() + " for log " + remoteLogId, e);
			return null;
		}
	}
}
