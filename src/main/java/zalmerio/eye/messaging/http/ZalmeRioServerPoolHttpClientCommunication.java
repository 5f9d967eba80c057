/*
 * HTTP client of the node message protocol over one java.net.http.HttpClient shared by all pooled
 * communications of the process, so their connections are pooled and reused. The connect timeout
 * of the shared client is the one of the first pooled communication that makes it. The agent flag
 * tells that the connection is made on behalf of an agent node.
 */
package zalmerio.eye.messaging.http;

import java.net.http.HttpClient;

public class ZalmeRioServerPoolHttpClientCommunication extends ZalmeRioServerHttpClientCommunication
{
	private static HttpClient sharedClient;

	protected boolean agent;

	public ZalmeRioServerPoolHttpClientCommunication()
	{
	}

	@Override
	protected HttpClient getHttpClient()
	{
		synchronized (ZalmeRioServerPoolHttpClientCommunication.class)
		{
			if (sharedClient == null)
			{
				sharedClient = super.getHttpClient();
			}
			return sharedClient;
		}
	}

	public void setAgent(boolean agent)
	{
		this.agent = agent;
	}
}
