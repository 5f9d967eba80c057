/*
 * The receiving side of a message: a new handler is made for each message that arrives, handles
 * it in messageArrived, and holds the response until the client fetches it.
 */
package zalmerio.common.messaging;

public abstract class MessageConsumerHandler
{
	protected ZalmeRioMessage responseMessage = new ZalmeRioMessage();

	public abstract void messageArrived(ZalmeRioMessage message);

	public ZalmeRioMessage getResponse()
	{
		return responseMessage;
	}

	public void setResponse(ZalmeRioMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}
}
