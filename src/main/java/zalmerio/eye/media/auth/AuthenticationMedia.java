/*
 * Base of the media of authentication accounts (a user and a password): verify checks that the
 * system of the account accepts them; a failure leaves its reason in getLastErrorMessage.
 */
package zalmerio.eye.media.auth;

import java.io.File;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

public abstract class AuthenticationMedia implements Media
{
	protected String lastErrorMessage;
	protected Account account;
	protected String path;

	public void setAccount(Account account)
	{
		this.account = account;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Reaches the path as the account: signs in with it (verify), then checks that the path
	 * exists. A failure leaves its reason in getLastErrorMessage.
	 */
	public boolean connect()
	{
		if (!verify(account, false))
			return false;
		if (path != null && !new File(path).exists())
		{
			lastErrorMessage = "Cannot access " + path + ": No such file or directory";
			return false;
		}
		return true;
	}

	@Override
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}
}
