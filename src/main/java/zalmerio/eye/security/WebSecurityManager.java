/*
 * Security of the node's web entry points (servlets): whether it is on, and the check of a user's
 * credentials, both as ZalmerioSecurityManager decides them.
 */
package zalmerio.eye.security;

import org.apache.log4j.Logger;

public class WebSecurityManager
{
	private static final Logger log = Logger.getLogger(WebSecurityManager.class);

	private static WebSecurityManager instance;

	public static synchronized WebSecurityManager getInstance()
	{
		if (instance == null)
		{
			instance = new WebSecurityManager();
		}
		return instance;
	}

	public boolean isSecurityEnabled()
	{
		return ZalmerioSecurityManager.getInstance().isEnabled();
	}

	public UserSecurity autenticate(String user, String password) throws Exception
	{
		return ZalmerioSecurityManager.getInstance().autenticate(user, password);
	}
}
