/*
 * The filter of the @Secured resources: sets the UserContext the call runs for. When security is
 * on, the request must carry HTTP Basic credentials that WebSecurityManager accepts, else it is
 * answered 401; when security is off, the call runs as the program's own (system) user.
 */
package zalmerio.middleware.rest.resources.filters;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.common.ZalmeRioResponse;

@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class SecuredRequestFilter implements ContainerRequestFilter
{
	private static final Logger log = Logger.getLogger(SecuredRequestFilter.class);

	/** The request property (servlet request attribute) holding the UserContext of the call. */
	public static final String USER_CONTEXT_PROPERTY = "zalmerio.userContext";

	@Override
	public void filter(ContainerRequestContext requestContext)
	{
		WebSecurityManager securityManager = WebSecurityManager.getInstance();
		if (!securityManager.isSecurityEnabled())
		{
			requestContext.setProperty(USER_CONTEXT_PROPERTY, SystemUserConext.getSystemUserContext());
			return;
		}
		String header = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		try
		{
			if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
				throw new SecurityException("No credentials were given");
			String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			if (colon < 0)
				throw new SecurityException("Wrong credentials");
			UserSecurity user = securityManager.autenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
			UserContext userContext = new UserContext();
			userContext.setUser(user);
			requestContext.setProperty(USER_CONTEXT_PROPERTY, userContext);
		}
		catch (Exception e)
		{
			log.info("Refused " + requestContext.getUriInfo().getPath() + ": " + e.getMessage());
			requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"ZalmeRio\"")
					.type(MediaType.APPLICATION_JSON).entity(new ZalmeRioResponse(401, e.getMessage())).build());
		}
	}
}
