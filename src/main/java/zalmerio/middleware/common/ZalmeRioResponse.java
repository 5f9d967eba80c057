/*
 * The JSON body of an error answer of the REST API: the HTTP status and the message.
 */
package zalmerio.middleware.common;

public class ZalmeRioResponse
{
	private int status;
	private String message;

	public ZalmeRioResponse()
	{
	}

	public ZalmeRioResponse(int status, String message)
	{
		this.status = status;
		this.message = message;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getMessage()
	{
		return message;
	}
}
