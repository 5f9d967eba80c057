/*
 * Sends messages over a client communication and receives their responses: each sendMessage is
 * followed by one receiveMessage that returns the response to it.
 */
package zalmerio.common.messaging;

public interface ZalmeRioMessageExecuter
{
	void sendMessage(ZalmeRioMessage message) throws Exception;

	ZalmeRioMessage receiveMessage() throws Exception;
}
