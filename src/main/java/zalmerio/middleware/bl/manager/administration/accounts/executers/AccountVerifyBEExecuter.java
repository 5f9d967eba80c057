/*
 * Verifies a stored account: its media connects with its settings (AccountsHandler.verifyAccount,
 * which throws the reason of a failure).
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.VerifyBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

/**
 * Works by overriding verifyData and getVerificationDetails of VerifyBEExecuter rather than
 * executeProcess.
 */
public class AccountVerifyBEExecuter extends VerifyBEExecuter
{
	protected String accountId;
	/**
	 * Stays false unless setDebug is called; it is passed unchanged to verifyAccount.
	 */
	protected boolean debug;

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("Verify account: " + accountId + " debug: " + debug, AuditActionType.GENERAL, AuditActionContext.ACCOUNTS);
	}

	@Override
	protected boolean verifyData() throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		handler.setUserContext(getUserContext());
		// Loads the stored account by id with the flags true and false. A null result stops with a
		// missing-resource error, so verifyAccount is not called for an unknown id.
		Account account = handler.getAccount(getUserContext(), accountId, true, false);
		if (account == null)
			throw new MiddlewareMissingResourceException("Account " + accountId + " was not found");
		// The handler's boolean is returned as the verification outcome.
		return handler.verifyAccount(getUserContext(), account, debug);
	}

	@Override
	protected String getVerificationDetails()
	{
		// Only the id is included here. The debug flag appears in the audit message but not in
		// these details.
		return "accountId=" + accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
}
