/*
 * The java.security.Principal of a signed-in user; it carries the ZalmerioUser it was made for.
 */
package zalmerio.eye.jaas;

import java.io.Serializable;
import java.security.Principal;

import org.apache.log4j.Logger;

import zalmerio.eye.entities.ZalmerioUser;

public class SecurityPrincipal implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SecurityPrincipal.class);

	protected ZalmerioUser user;

	public SecurityPrincipal(ZalmerioUser user)
	{
		this.user = user;
	}

	@Override
	public String getName()
	{
		return user.getName();
	}

	public ZalmerioUser getUser()
	{
		return user;
	}
}
