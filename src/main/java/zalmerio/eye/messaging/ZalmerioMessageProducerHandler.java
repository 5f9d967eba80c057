/*
 * Base of the node's message producers: a producer builds one request message (getRequest, made
 * once and kept, so callers may fill it before it is sent), takes the response in responseArrived,
 * and records an error of the response or of the transport.
 */
package zalmerio.eye.messaging;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public abstract class ZalmerioMessageProducerHandler
{
	protected static final Logger log = Logger.getLogger(ZalmerioMessageProducerHandler.class);

	protected ZalmeRioMessage messageRequest;
	protected String error;
	protected Throwable cause;

	public ZalmerioMessageProducerHandler()
	{
	}

	protected abstract ZalmeRioMessage getRequest();

	protected abstract void responseArrived(ZalmeRioMessage response);

	public ZalmeRioMessage getMessageRequest()
	{
		if (messageRequest == null)
		{
			messageRequest = getRequest();
		}
		return messageRequest;
	}

	/**
	 * Sends the request through the executer and hands its response to responseArrived.
	 */
	public void execute(ZalmeRioMessageExecuter executer) throws Exception
	{
		executer.sendMessage(getMessageRequest());
		responseArrived(executer.receiveMessage());
	}

	protected void updateError(ZalmeRioMessage response)
	{
		setError(response.getError(), response.getException());
	}

	public void setError(String error, Throwable cause)
	{
		this.error = error;
		this.cause = cause;
	}

	public boolean hasError()
	{
		return error != null;
	}

	public String getError()
	{
		return error;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
