/*
 * A resource the call needs (a form, a plugin form, an account type) is missing (HTTP 404).
 */
package zalmerio.middleware.bl.exceptions;

public class MiddlewareMissingResourceException extends MiddlewareException
{
	private static final long serialVersionUID = 1L;

	public MiddlewareMissingResourceException(String message)
	{
		super(message);
	}

	public MiddlewareMissingResourceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
