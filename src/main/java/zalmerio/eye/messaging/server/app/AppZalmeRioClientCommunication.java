/*
 * Communication with the node's own process: its executers run messages in-process
 * (AppZalmeRioMessageExecuter), in the session this communication holds, if any.
 */
package zalmerio.eye.messaging.server.app;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class AppZalmeRioClientCommunication extends ZalmeRioClientCommunication
{
	public AppZalmeRioClientCommunication()
	{
	}

	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter()
	{
		return new AppZalmeRioMessageExecuter(getSessionId());
	}
}
