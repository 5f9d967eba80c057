/*
 * One verification of an account, as the host:port verification limiter counts it.
 */
package zalmerio.eye.media.security.account;

import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserContext;

public class AccountVerificationLimitRequest
{
	private UserContext context;
	private Account coreAccount;

	public UserContext getContext()
	{
		return context;
	}

	public void setContext(UserContext context)
	{
		this.context = context;
	}

	public Account getCoreAccount()
	{
		return coreAccount;
	}

	public void setCoreAccount(Account coreAccount)
	{
		this.coreAccount = coreAccount;
	}
}
