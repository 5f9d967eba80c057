/*
 * Sends messages to the other nodes of the cluster this node belongs to (setting node.isCluster).
 * This program keeps no list of cluster nodes yet, so a message is logged and not sent.
 */
package zalmerio.eye.util.cluster.com;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;

public class ClusterMessagingManager {
	private static final Logger log = Logger.getLogger(ClusterMessagingManager.class);

	private static ClusterMessagingManager instance;

	public static synchronized ClusterMessagingManager getInstance() {
		if (instance == null) {
			instance = new ClusterMessagingManager();
		}
		return instance;
	}

	public void sendMessage(ZalmeRioMessage message) {
		log.warn("No cluster nodes are known to this node: message " + message.getHandlerKey() + " is not sent");
	}
}
