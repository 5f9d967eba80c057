/*
 * The sessions a node opened for its connected clients, by session id.
 */
package zalmerio.common.messaging;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ZalmeRioMessageSessionManager
{
	private static final Logger log = Logger.getLogger(ZalmeRioMessageSessionManager.class);

	public static final long SESSION_IDLE_TIMEOUT = 60 * 60 * 1000L;

	private static ZalmeRioMessageSessionManager instance;

	protected Map<String, ZalmeRioMessageSession> sessions = new ConcurrentHashMap<String, ZalmeRioMessageSession>();

	public static synchronized ZalmeRioMessageSessionManager getInstance()
	{
		if (instance == null)
		{
			instance = new ZalmeRioMessageSessionManager();
		}
		return instance;
	}

	/**
	 * Registers the session under a new id and returns the id.
	 */
	public String registerSession(ZalmeRioMessageSession session)
	{
		removeIdleSessions();
		String id = UUID.randomUUID().toString();
		session.setId(id);
		sessions.put(id, session);
		log.debug("Registered message session " + id);
		return id;
	}

	public ZalmeRioMessageSession getSession(String id)
	{
		ZalmeRioMessageSession session = id == null ? null : sessions.get(id);
		if (session != null)
			session.touch();
		return session;
	}

	/**
	 * Clients never say when they are done with a session, so a session unused for an hour ends.
	 */
	protected void removeIdleSessions()
	{
		long oldest = System.currentTimeMillis() - SESSION_IDLE_TIMEOUT;
		sessions.values().removeIf(session -> session.getLastAccess() < oldest);
	}
}
