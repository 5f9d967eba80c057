/*
 * An argument the call needs is missing (HTTP 400).
 */
package zalmerio.middleware.bl.exceptions;

public class MiddlewareMissingArgumentException extends MiddlewareException
{
	private static final long serialVersionUID = 1L;

	public MiddlewareMissingArgumentException(String message)
	{
		super(message);
	}

	public MiddlewareMissingArgumentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
