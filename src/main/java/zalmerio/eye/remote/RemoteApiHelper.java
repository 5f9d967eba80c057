/*
 * Calls on a remote ZalmeRio node named by a remote account. verifyRemote opens a session on the
 * node (a createConnection message with the account's user and password) and closes it again.
 */
package zalmerio.eye.remote;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.remote.RemoteXplgAccount;

public class RemoteApiHelper {
	private static final Logger log = Logger.getLogger(RemoteApiHelper.class);

	/**
	 * True when the node accepts a session; a node that can't be reached or refuses the account's
	 * credentials throws, with the reason.
	 */
	public static boolean verifyRemote(RemoteXplgAccount account, boolean debugMode) throws Exception {
		XplgNode node = CloudUtil.convertRemoteNode(account);
		ZalmeRioClientCommunication communication = node == null ? null : node.createZalmeRioClientCommunication();
		if (communication == null)
			throw new Exception("Could not connect to remote ZalmeRio " + account.getAccountName());
		try {
			communication.connect();
			if (debugMode)
				log.info("Remote ZalmeRio " + account.getHostName() + ":" + account.getHttpPort() + " opened a session");
			return true;
		} catch (Exception e) {
			if (e.getMessage() != null)
				throw e;
			// a refused or lost connection often has no message of its own: name the node and the cause
			Throwable cause = e;
			while (cause.getMessage() == null && cause.getCause() != null)
				cause = cause.getCause();
			throw new Exception("Could not connect to remote ZalmeRio " + account.getHostName() + ":" + account.getHttpPort() + ": " + cause, e);
		} finally {
			communication.close();
		}
	}
}
