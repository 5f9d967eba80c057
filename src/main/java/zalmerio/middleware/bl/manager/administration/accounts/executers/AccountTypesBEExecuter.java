/*
 * Answers the account types the node knows, id to display name (configured types and plugins).
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;

/**
 * Takes no input and sets no user context on the handler; it only reads, which the audit marks as
 * VIEW.
 */
public class AccountTypesBEExecuter extends BEExecuter
{
	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("View account types", AuditActionType.VIEW, AuditActionContext.ACCOUNTS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		// The map comes straight from a new AccountsHandler, the same lookup
		// Account.getDisplayTypeName uses to name each type.
		return new AccountsHandler().getAccountIdToName();
	}
}
