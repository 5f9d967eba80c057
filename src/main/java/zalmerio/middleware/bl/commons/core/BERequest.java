/*
 * One call of a back-end executer: the servlet request it came with, the user it runs for (set
 * by the @Secured filter), its label and the permissions it asks for.
 */
package zalmerio.middleware.bl.commons.core;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import zalmerio.eye.site.UserContext;

public class BERequest
{
	private final HttpServletRequest request;
	private final UserContext userContext;
	private final String label;
	private final List<String> permissions;

	public BERequest(HttpServletRequest request, UserContext userContext, String label, List<String> permissions)
	{
		this.request = request;
		this.userContext = userContext;
		this.label = label;
		this.permissions = permissions;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public String getLabel()
	{
		return label;
	}

	public List<String> getPermissions()
	{
		return permissions;
	}
}
