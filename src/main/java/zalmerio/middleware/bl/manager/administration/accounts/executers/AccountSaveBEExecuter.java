/*
 * Saves an account given as a JSON account of the REST API: a new account (no id) whose name an
 * account of the same kind already has is refused, as on form saves. Answers the saved account.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

public class AccountSaveBEExecuter extends BEExecuter
{
	protected String accountType;
	protected boolean detailed = true;
	protected Account account;

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("Save account: " + (account == null ? null : account.getName()) + " type: " + accountType, AuditActionType.CHANGE, AuditActionContext.ACCOUNTS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		if (account == null)
			throw new MiddlewareMissingArgumentException("No account was given");
		AccountsHandler handler = new AccountsHandler();
		handler.setUserContext(getUserContext());
		if (account.getId() == null && handler.checkIfAccountsHaveTheSameName(account, handler))
		{
			throw new MiddlewareException("Account name '" + account.getName() + "' already exists. Please enter a different account name.");
		}
		return handler.saveAccount(getUserContext(), account, detailed);
	}

	public void setAccountType(String accountType)
	{
		this.accountType = accountType;
	}

	public void setDetailed(boolean detailed)
	{
		this.detailed = detailed;
	}

	public void setAccount(Account account)
	{
		this.account = account;
	}
}
