/*
 * The environment of a user's request on the server side. ZalmeRioServerMessage keeps one in a
 * transient field; it holds no state.
 */
package zalmerio.eye.site;

import java.io.Serializable;

public class UserEnvironment implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The user a REST call runs for (set by the @Secured filter). */
	public static UserContext getUserContext(jakarta.servlet.http.HttpServletRequest request)
	{
		return (UserContext) request.getAttribute(zalmerio.middleware.rest.resources.filters.SecuredRequestFilter.USER_CONTEXT_PROPERTY);
	}
}
