/*
 * A role that an action or a view item is allowed for.
 */
package zalmerio.middleware.bl.manager.administration.Users.pojo;

import java.io.Serializable;

public class PermissionRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}
}
