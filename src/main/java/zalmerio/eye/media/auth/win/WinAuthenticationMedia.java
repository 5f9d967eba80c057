/*
 * The Windows authentication media: verify signs in as user@domain with the password at the
 * domain's directory (an LDAP bind to the domain on the port of the setting
 * media.winAuthentication.ldapPort, 389 by default, after StartTLS: the domain's certificate must
 * be trusted by this Java). An account without a domain signs in at this machine.
 */
package zalmerio.eye.media.auth.win;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.auth.AuthenticationMedia;

public class WinAuthenticationMedia extends AuthenticationMedia
{
	private static final Logger log = Logger.getLogger(WinAuthenticationMedia.class);

	/**
	 * A share path (\\server\share or //server/share) is always reached as the account, even
	 * when it can be read without it.
	 */
	public static boolean isForceNetUse(String path)
	{
		return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
	}

	@Override
	public boolean verify(Account account, boolean debugMode)
	{
		lastErrorMessage = null;
		WinAuthenticationAccount win = (WinAuthenticationAccount) account;
		String user = win.getUser() == null ? "" : win.getUser();
		int at = user.lastIndexOf('@');
		String domain = at < 0 || at == user.length() - 1 ? "localhost" : user.substring(at + 1);
		String url = "ldap://" + domain + ":" + Configuration.getInstance().getPropertiesManager().getProperty("media.winAuthentication.ldapPort", "389");
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put("com.sun.jndi.ldap.connect.timeout", "30000");
		try
		{
			// a bind without a password is anonymous: it would pass without checking the user
			if (win.getPassword() == null || win.getPassword().isEmpty())
				throw new Exception("no password");
			// the password is sent only after StartTLS has encrypted the connection
			LdapContext ctx = new InitialLdapContext(env, null);
			try
			{
				((StartTlsResponse) ctx.extendedOperation(new StartTlsRequest())).negotiate();
				ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
				ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, user);
				ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, String.valueOf(win.getPassword()));
				ctx.reconnect(null);
			}
			finally
			{
				ctx.close();
			}
			if (debugMode)
				log.info("Windows user " + user + " signed in at " + url);
			return true;
		}
		catch (Exception e)
		{
			lastErrorMessage = "Windows user " + user + " could not sign in at " + url + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
			log.debug(lastErrorMessage, e);
			return false;
		}
	}
}
