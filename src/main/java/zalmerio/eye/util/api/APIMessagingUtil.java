/*
 * Runs a message producer against a node: the local node (an empty node path) in-process, with
 * the caller's user context; any other node by its account id or connection path URN, through the
 * node's own communication (CloudMgr/XplgNode), connected with the credentials stored for it. A
 * failure to reach the node is recorded as the producer's error.
 */
package zalmerio.eye.util.api;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.messaging.server.app.LocalZalmeRioClientCommunication;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;

public class APIMessagingUtil
{
	private static final Logger log = Logger.getLogger(APIMessagingUtil.class);

	public static void runApi(UserContext userContext, String nodePath, ZalmerioMessageProducerHandler handler)
	{
		String handlerKey = handler.getMessageRequest().getHandlerKey();
		ZalmeRioClientCommunication comm = null;
		try
		{
			if (StringUtil.isEmpty(nodePath))
			{
				comm = new LocalZalmeRioClientCommunication(userContext);
			}
			else
			{
				XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(nodePath);
				if (node == null)
				{
					handler.setError("No node found for " + nodePath, null);
					return;
				}
				comm = node.createZalmeRioClientCommunication();
				if (comm == null)
				{
					handler.setError("Node " + nodePath + " is disabled or can't be reached", null);
					return;
				}
			}
			comm.connect();
			handler.execute(comm.createZalmeRioMessageExecuter());
		}
		catch (Exception e)
		{
			log.error("Failed to run " + handlerKey + " on node " + nodePath, e);
			handler.setError("Failed to run " + handlerKey + " on node " + nodePath + ": " + e.getMessage(), e);
		}
		finally
		{
			if (comm != null)
				comm.close();
		}
	}
}
