/*
 * A Windows authentication account (type "winAuthentication"): the user as user@domain, and its password.
 */
package zalmerio.eye.media.auth.win;

import zalmerio.eye.media.auth.AuthenticationAccount;

public class WinAuthenticationAccount extends AuthenticationAccount
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "winAuthentication";

	{
		mediaClass = WinAuthenticationMedia.class.getName();
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Windows Authentication";
	}

	public String getUser()
	{
		return user;
	}
}
