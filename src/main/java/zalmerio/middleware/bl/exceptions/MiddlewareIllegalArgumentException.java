/*
 * An argument of the call is wrong (HTTP 400).
 */
package zalmerio.middleware.bl.exceptions;

public class MiddlewareIllegalArgumentException extends MiddlewareException
{
	private static final long serialVersionUID = 1L;

	public MiddlewareIllegalArgumentException(String message)
	{
		super(message);
	}

	public MiddlewareIllegalArgumentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
