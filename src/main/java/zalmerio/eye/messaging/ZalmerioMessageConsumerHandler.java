/*
 * Base of the node's message handlers: the user a message runs for (the user context a local
 * message carries, else the user stored in the sender's session by createConnection), the
 * permission check (with security off every message passes; with it on, only messages of a
 * signed-in user), and a description of a message for error texts.
 */
package zalmerio.eye.messaging;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.common.messaging.ZalmeRioMessageSessionManager;
import zalmerio.eye.messaging.server.ZalmeRioServerMessage;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;

public abstract class ZalmerioMessageConsumerHandler extends MessageConsumerHandler
{
	public static final String USER_SECURITY_KEY = "userSecurity";

	protected Logger log = Logger.getLogger(getClass());

	protected ZalmeRioMessageSessionManager sesMgr = ZalmeRioMessageSessionManager.getInstance();

	public ZalmerioMessageConsumerHandler()
	{
	}

	/**
	 * True when the message may run: security is off, or the message runs for a signed-in user.
	 */
	protected boolean verify(ZalmeRioMessage message, String permission)
	{
		if (!ZalmerioSecurityManager.getInstance().isEnabled())
			return true;
		if (getUser(message) != null)
			return true;
		log.warn("Message refused, no signed-in user for " + permission + ": " + getErrorProperties(message));
		return false;
	}

	protected UserSecurity getUser(ZalmeRioMessage message)
	{
		if (message instanceof ZalmeRioServerMessage && ((ZalmeRioServerMessage) message).getUserContext() != null)
		{
			return ((ZalmeRioServerMessage) message).getUserContext().getUser();
		}
		ZalmeRioMessageSession session = sesMgr.getSession(message.getSessionId());
		return session == null ? null : (UserSecurity) session.getObject(USER_SECURITY_KEY);
	}

	/**
	 * A context for the user, or null when there is none.
	 */
	protected UserContext getUserContext(UserSecurity security)
	{
		if (security == null)
			return null;
		UserContext userContext = new UserContext();
		userContext.setUser(security);
		return userContext;
	}

	protected UserContext getUserContext(ZalmeRioMessage message)
	{
		if (message instanceof ZalmeRioServerMessage && ((ZalmeRioServerMessage) message).getUserContext() != null)
		{
			return ((ZalmeRioServerMessage) message).getUserContext();
		}
		return getUserContext(getUser(message));
	}

	protected String getErrorProperties(ZalmeRioMessage message)
	{
		if (message == null)
			return "";
		return "handlerKey=" + message.getHandlerKey() + ", sessionId=" + message.getSessionId() + ", properties=" + message.getProperties();
	}
}
