/*
 * Returns one account for the current user, looked up by id through AccountsHandler using the
 * detailed and duplicate flags held by this executer. executeProcess simply delegates to
 * getAccount, and the audit entry records the id and the detailed flag.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

public class AccountBEExecuter extends BEExecuter
{
	/**
	 * Defaults to true, so the lookup asks for the detailed account unless a caller turns this
	 * off.
	 */
	protected boolean detailed = true;
	protected String accountId = null;
	/**
	 * Defaults to false and is passed straight to AccountsHandler.getAccount.
	 */
	protected boolean duplicate;

	@Override
	public AuditMessage getAuditMessage()
	{
		// accountId is concatenated as is, so a null id appears as "null" in the audit text.
		AuditMessage auditMessage = new AuditMessage("View account: " + accountId + " detailed: " + detailed,
				AuditActionType.VIEW, AuditActionContext.ACCOUNTS);

		return auditMessage;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		return getAccount();
	}

	public Account getAccount() throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		return handler.getAccount(getUserContext(), getAccountId(), isDetailed(), isDuplicate());
	}

	public boolean isDetailed()
	{
		return detailed;
	}

	public void setDetailed(boolean detailed)
	{
		this.detailed = detailed;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public boolean isDuplicate()
	{
		return duplicate;
	}

	public void setDuplicate(boolean duplicate)
	{
		this.duplicate = duplicate;
	}

}
