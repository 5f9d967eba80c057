/*
 * Wraps an executer so that every message it sends carries the caller's user context: the message
 * is sent as a ZalmeRioServerMessage holding the context (not serialized; it serves in-process
 * handlers).
 */
package zalmerio.eye.util.api;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.messaging.server.ZalmeRioServerMessage;
import zalmerio.eye.site.UserContext;

public class ContextAPIZalmeRioMessageExecuter implements ZalmeRioMessageExecuter
{
	protected ZalmeRioMessageExecuter executer;
	protected UserContext userContext;

	public ContextAPIZalmeRioMessageExecuter(ZalmeRioMessageExecuter executer, UserContext userContext)
	{
		this.executer = executer;
		this.userContext = userContext;
	}

	@Override
	public void sendMessage(ZalmeRioMessage message) throws Exception
	{
		ZalmeRioServerMessage serverMessage;
		if (message instanceof ZalmeRioServerMessage)
		{
			serverMessage = (ZalmeRioServerMessage) message;
		}
		else
		{
			serverMessage = new ZalmeRioServerMessage();
			serverMessage.setHandlerKey(message.getHandlerKey());
			serverMessage.setSessionId(message.getSessionId());
			serverMessage.setDataObj(message.getData());
			serverMessage.getProperties().putAll(message.getProperties());
			serverMessage.setAttachedFiles(message.getAttachedFiles());
		}
		serverMessage.setUserContext(userContext);
		executer.sendMessage(serverMessage);
	}

	@Override
	public ZalmeRioMessage receiveMessage() throws Exception
	{
		return executer.receiveMessage();
	}
}
