/*
 * The client side of a connection to a node: its settings (properties), the credentials it
 * connects with, and the id of the session the node opened for it on connect. Each kind of
 * communication (HTTP, in-process) makes the executers that carry its messages.
 */
package zalmerio.common.messaging;

import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class ZalmeRioClientCommunication
{
	protected static final Logger log = Logger.getLogger(ZalmeRioClientCommunication.class);

	protected Properties properties = new Properties();
	protected String user;
	protected String password;
	protected String sessionId;

	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * Opens the connection; the default has nothing to open.
	 */
	public void connect() throws Exception
	{
	}

	public void close()
	{
		sessionId = null;
	}

	public abstract ZalmeRioMessageExecuter createZalmeRioMessageExecuter();
}
