/*
 * A server-side session of a connected client: objects kept for the lifetime of the connection
 * (e.g. the signed-in user under "userSecurity").
 */
package zalmerio.common.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZalmeRioMessageSession
{
	protected String id;
	protected Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

	protected volatile long lastAccess = System.currentTimeMillis();

	public ZalmeRioMessageSession()
	{
	}

	public long getLastAccess()
	{
		return lastAccess;
	}

	public void touch()
	{
		lastAccess = System.currentTimeMillis();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void registerObject(String key, Object value)
	{
		if (value == null)
		{
			objects.remove(key);
		}
		else
		{
			objects.put(key, value);
		}
	}

	public Object getObject(String key)
	{
		return objects.get(key);
	}
}
