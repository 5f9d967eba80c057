/*
 * Holds, between the "send" and the "receive" HTTP call of a message, the handler that handled it,
 * by the message id the client gave.
 */
package zalmerio.common.messaging.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageConsumerHandler;

public class HttpCommunicationManager
{
	private static final Logger log = Logger.getLogger(HttpCommunicationManager.class);

	private static HttpCommunicationManager instance;

	protected Map<String, MessageConsumerHandler> handlers = new ConcurrentHashMap<String, MessageConsumerHandler>();

	public static synchronized HttpCommunicationManager getInstance()
	{
		if (instance == null)
		{
			instance = new HttpCommunicationManager();
		}
		return instance;
	}

	public void addHandler(String messageId, MessageConsumerHandler handler)
	{
		if (messageId == null)
		{
			log.error("Handler without message id is dropped");
			return;
		}
		handlers.put(messageId, handler);
	}

	public MessageConsumerHandler getHandler(String messageId)
	{
		return messageId == null ? null : handlers.get(messageId);
	}

	public void removeHandler(String messageId)
	{
		if (messageId != null)
			handlers.remove(messageId);
	}
}
