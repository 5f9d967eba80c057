/*
 * Enables or disables the accounts of the given ids; answers the GenericResult of AccountsHandler.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;

/**
 * One details object carries both the ids and the direction, so this single executer serves
 * enabling and disabling alike.
 */
public class AccountEnableBEExecuter extends BEExecuter
{
	protected EnableAccountDetails enableAccountDetails;

	@Override
	public AuditMessage getAuditMessage()
	{
		// The verb comes from isEnabled only when details exist, so null details read "Disable
		// accounts: null". For example, enabled=true with ids [a, b] gives "Enable accounts: [a,
		// b]".
		return new AuditMessage((enableAccountDetails != null && enableAccountDetails.isEnabled() ? "Enable" : "Disable") + " accounts: "
				+ (enableAccountDetails == null ? null : enableAccountDetails.getIds()), AuditActionType.CHANGE, AuditActionContext.ACCOUNTS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		// Only the details object is checked; its id list is passed on unchecked.
		if (enableAccountDetails == null)
			throw new MiddlewareMissingArgumentException("No accounts were given");
		AccountsHandler handler = new AccountsHandler();
		handler.setUserContext(getUserContext());
		return handler.enableAccountsByIds(enableAccountDetails);
	}

	public void setEnableAccountDetails(EnableAccountDetails enableAccountDetails)
	{
		this.enableAccountDetails = enableAccountDetails;
	}
}
