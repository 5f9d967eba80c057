/*
 * Settings of this node's server: the HTTP port it listens on (set by the start once it listens).
 */
package zalmerio.eye;

import org.apache.log4j.Logger;

public class ServerAdmin
{
	private static final Logger log = Logger.getLogger(ServerAdmin.class);

	protected int httpPort;

	public int getHttpPort()
	{
		return httpPort;
	}

	public void setHttpPort(int httpPort)
	{
		this.httpPort = httpPort;
	}
}
