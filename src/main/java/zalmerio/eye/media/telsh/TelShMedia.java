/*
 * The SSH media: verify opens an SSH session to the account's host and port and authenticates
 * its user with the password, or with the private key file when the account uses a key.
 */
package zalmerio.eye.media.telsh;

import java.nio.file.Paths;
import java.security.KeyPair;

import org.apache.log4j.Logger;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.StringUtil;

/**
 * Checks an SSH account with a full connect-and-authenticate round trip, using a new client on
 * each call and keeping the failure text for getLastErrorMessage.
 */
public class TelShMedia implements Media
{
	private static final Logger log = Logger.getLogger(TelShMedia.class);

	/**
	 * Applies separately to the connect wait and the authentication wait, so one verify can take
	 * up to about 60 seconds.
	 */
	public static final long TIMEOUT_MILLIS = 30000;

	private String lastErrorMessage;

	@Override
	public boolean verify(Account account, boolean debugMode)
	{
		// Cleared first so that a successful call does not leave the text of an earlier failure
		// behind.
		lastErrorMessage = null;
		// The cast is outside the try, so an account of another class throws ClassCastException to
		// the caller instead of returning false.
		TelnetAccount ssh = (TelnetAccount) account;
		SshClient client = SshClient.setUpDefaultClient();
		client.start();
		try (ClientSession session = client.connect(ssh.getUserName(), ssh.getNetAddress(), ssh.getPort()).verify(TIMEOUT_MILLIS).getSession())
		{
			// A key and a password may both be registered, and authentication can use any identity
			// added here.
			if (StringUtil.isNotEmpty(ssh.getPrivateKeyPath()))
			{
				for (KeyPair key : new FileKeyPairProvider(Paths.get(ssh.getPrivateKeyPath())).loadKeys(session))
					session.addPublicKeyIdentity(key);
			}
			if (ssh.getPassword() != null)
				session.addPasswordIdentity(ssh.getPassword());
			// Throws when authentication fails or times out, and the catch turns that into false.
			session.auth().verify(TIMEOUT_MILLIS);
			if (debugMode)
				log.info("SSH session to " + ssh.getUserName() + "@" + ssh.getNetAddress() + ":" + ssh.getPort() + " authenticated");
			return true;
		}
		catch (Exception e)
		{
			lastErrorMessage = "Could not open an SSH session to " + ssh.getUserName() + "@" + ssh.getNetAddress() + ":" + ssh.getPort() + ": "
					+ (e.getMessage() == null ? e.toString() : e.getMessage());
			log.debug(lastErrorMessage, e);
			return false;
		}
		finally
		{
			// Runs on success and failure alike, after try-with-resources has already closed the
			// session.
			client.stop();
		}
	}

	@Override
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}
}
