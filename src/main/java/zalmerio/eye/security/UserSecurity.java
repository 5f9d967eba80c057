/*
 * What the program knows of a signed-in user: its principal and the JAAS subject it was signed in
 * with (none for users of the program's own users file).
 */
package zalmerio.eye.security;

import java.io.Serializable;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.SecurityPrincipal;

public class UserSecurity implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(UserSecurity.class);

	protected SecurityPrincipal principal;
	protected Subject subject;

	public UserSecurity(SecurityPrincipal principal, Subject subject)
	{
		this.principal = principal;
		this.subject = subject;
	}

	public ZalmerioUser getUser()
	{
		return principal.getUser();
	}

	public String getUserName()
	{
		return principal.getName();
	}

	public boolean isAdmin()
	{
		return getUser().isAdmin();
	}
}
