/*
 * The node's registry of message handlers: each handler class is registered (at start) under the
 * key its producers send, and every arriving message gets a new instance of the class of its key.
 */
package zalmerio.eye.messaging.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class ZalmeRioMessageManager
{
	private static final Logger log = Logger.getLogger(ZalmeRioMessageManager.class);

	private static ZalmeRioMessageManager instance;

	protected Map<String, Class<? extends MessageConsumerHandler>> handlers = new ConcurrentHashMap<String, Class<? extends MessageConsumerHandler>>();

	public static synchronized ZalmeRioMessageManager getInstance()
	{
		if (instance == null)
		{
			instance = new ZalmeRioMessageManager();
		}
		return instance;
	}

	public void registerHandler(String handlerKey, Class<? extends MessageConsumerHandler> handlerClass)
	{
		handlers.put(handlerKey, handlerClass);
	}

	/**
	 * A new handler for the message's key, or null when none is registered under it.
	 */
	public MessageConsumerHandler createMessageHandler(ZalmeRioMessage message)
	{
		Class<? extends MessageConsumerHandler> handlerClass = message.getHandlerKey() == null ? null : handlers.get(message.getHandlerKey());
		if (handlerClass == null)
		{
			log.error("No message handler registered for key " + message.getHandlerKey());
			return null;
		}
		try
		{
			return handlerClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			log.error("Failed to create message handler " + handlerClass.getName(), e);
			return null;
		}
	}
}
