/*
 * A failure of a back-end call that the caller is told of (HTTP 500).
 */
package zalmerio.middleware.bl.exceptions;

public class MiddlewareException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MiddlewareException(String message)
	{
		super(message);
	}

	public MiddlewareException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
