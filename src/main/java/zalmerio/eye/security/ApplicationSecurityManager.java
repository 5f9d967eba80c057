/*
 * Security of the node's application messages: the check of the credentials a connection request
 * carries, as ZalmerioSecurityManager decides it.
 */
package zalmerio.eye.security;

import org.apache.log4j.Logger;

public class ApplicationSecurityManager
{
	private static final Logger log = Logger.getLogger(ApplicationSecurityManager.class);

	private static ApplicationSecurityManager instance;

	public static synchronized ApplicationSecurityManager getInstance()
	{
		if (instance == null)
		{
			instance = new ApplicationSecurityManager();
		}
		return instance;
	}

	public UserSecurity autenticate(String user, String password) throws Exception
	{
		return ZalmerioSecurityManager.getInstance().autenticate(user, password);
	}
}
