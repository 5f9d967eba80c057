/*
 * Base of the media of authentication accounts (a user and a password): verify checks that the
 * system of the account accepts them; a failure leaves its reason in getLastErrorMessage.
 */
package zalmerio.eye.media.auth;

import zalmerio.eye.media.Media;

public abstract class AuthenticationMedia implements Media
{
	protected String lastErrorMessage;

	@Override
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}
}
