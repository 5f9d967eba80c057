/*
 * The user on whose behalf a request or a message runs.
 */
package zalmerio.eye.site;

import java.io.Serializable;

public class UserContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The signed-in user this context runs for; null when none (security off, or the program itself). */
	private zalmerio.eye.security.UserSecurity user;

	public zalmerio.eye.security.UserSecurity getUser()
	{
		return user;
	}

	public void setUser(zalmerio.eye.security.UserSecurity user)
	{
		this.user = user;
	}

	/** The user's name, as the audit log shows it; "system" without a user. */
	@Override
	public String toString()
	{
		return user == null ? "system" : user.getUserName();
	}
}
