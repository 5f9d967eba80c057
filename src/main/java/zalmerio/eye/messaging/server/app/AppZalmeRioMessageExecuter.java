/*
 * Runs messages in the node's own process: sendMessage hands the message to a new handler of its
 * key (ZalmeRioMessageManager) and receiveMessage returns that handler's response. A missing or
 * failing handler gives a response whose "error" property says so, as over HTTP.
 */
package zalmerio.eye.messaging.server.app;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;

public class AppZalmeRioMessageExecuter implements ZalmeRioMessageExecuter
{
	private static final Logger log = Logger.getLogger(AppZalmeRioMessageExecuter.class);

	protected String sessionId;
	protected ZalmeRioMessage response;

	public AppZalmeRioMessageExecuter(String sessionId)
	{
		this.sessionId = sessionId;
	}

	@Override
	public void sendMessage(ZalmeRioMessage message)
	{
		if (message.getSessionId() == null)
			message.setSessionId(sessionId);
		response = new ZalmeRioMessage();
		MessageConsumerHandler handler = ZalmeRioMessageManager.getInstance().createMessageHandler(message);
		if (handler == null)
		{
			response.setProperty(ZalmeRioMessage.ERROR_PROPERTY, "No handler for message " + message.getHandlerKey());
			return;
		}
		try
		{
			handler.messageArrived(message);
			response = handler.getResponse();
		}
		catch (Throwable e)
		{
			log.error("Handler failed for message " + message.getHandlerKey(), e);
			response.setProperty(ZalmeRioMessage.ERROR_PROPERTY, "Handler failed to prepare the response");
		}
	}

	@Override
	public ZalmeRioMessage receiveMessage()
	{
		return response;
	}
}
