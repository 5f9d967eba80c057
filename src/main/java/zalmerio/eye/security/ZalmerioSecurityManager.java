/*
 * The node's security: whether it is on (the setting security.enabled, off by default) and the
 * check of a user name and password against the users file conf/security/users.properties of the
 * home folder. That file holds, for each user, "<user>.password=<password>" and optionally
 * "<user>.admin=true". It is read again at every check, so edits take effect at once.
 */
package zalmerio.eye.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.SecurityPrincipal;

public class ZalmerioSecurityManager
{
	private static final Logger log = Logger.getLogger(ZalmerioSecurityManager.class);

	public static final String SECURITY_ENABLED_PROPERTY = "security.enabled";
	public static final String ENHANCED_SECURITY_MODE_PROPERTY = "security.enhancedMode";
	public static final String USERS_FILE = "conf/security/users.properties";

	private static ZalmerioSecurityManager instance;

	public static synchronized ZalmerioSecurityManager getInstance()
	{
		if (instance == null)
		{
			instance = new ZalmerioSecurityManager();
		}
		return instance;
	}

	public boolean isEnabled()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(SECURITY_ENABLED_PROPERTY, false);
	}

	/** Enhanced security mode (the setting security.enhancedMode, default false) offers no task type that runs programs. */
	public boolean isEnhancedSecurityMode()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(ENHANCED_SECURITY_MODE_PROPERTY, false);
	}

	/**
	 * Returns the user's security when the name and password match the users file; throws
	 * otherwise.
	 */
	public UserSecurity autenticate(String user, String password) throws Exception
	{
		Properties users = loadUsers();
		String stored = user == null ? null : users.getProperty(user + ".password");
		if (stored == null || password == null || !stored.equals(password))
		{
			log.warn("Authentication failed for user " + user);
			throw new SecurityException("Invalid user name or password");
		}
		ZalmerioUser zalmerioUser = new ZalmerioUser(user);
		zalmerioUser.setAdmin(Boolean.parseBoolean(users.getProperty(user + ".admin", "false")));
		return new UserSecurity(new SecurityPrincipal(zalmerioUser), null);
	}

	protected Properties loadUsers() throws Exception
	{
		Properties users = new Properties();
		File file = new File(Configuration.ZALMERIO_ROOT_PATH + USERS_FILE);
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				users.load(in);
			}
		}
		return users;
	}
}
