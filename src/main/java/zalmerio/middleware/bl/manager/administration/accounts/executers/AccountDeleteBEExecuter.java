/*
 * Removes the accounts of the given ids, with what the flags name along with them; answers the
 * GenericResult of AccountsHandler.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;

/**
 * Ids and flags are filled in through the setters before the executer runs. A flag whose setter is
 * never called stays false and is passed to the handler as false.
 */
public class AccountDeleteBEExecuter extends BEExecuter
{
	/**
	 * The four flags go to deleteAccountsByIds in the order they are declared here: collection
	 * units, storage LBMs, listener LBMs, collected data.
	 */
	protected boolean removeCollectionUnits;
	protected boolean removeStorageLbms;
	protected boolean removeListenerLbms;
	protected boolean removeCollectedData;
	protected MultipleAccountIdsDetails multipleAccountIdsDetails;

	@Override
	public AuditMessage getAuditMessage()
	{
		// With no ids object the message reads "Remove accounts: null" instead of throwing, so the
		// audit text can be built even for a request that executeProcess will refuse.
		return new AuditMessage("Remove accounts: " + (multipleAccountIdsDetails == null ? null : multipleAccountIdsDetails.getIds()), AuditActionType.CHANGE,
				AuditActionContext.ACCOUNTS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		// Only the wrapper is checked. A wrapper whose id list is null or empty goes to the
		// handler as it is.
		if (multipleAccountIdsDetails == null)
			throw new MiddlewareMissingArgumentException("No accounts were given");
		// A new handler is made for each run and is given the caller's user context before the
		// delete call that uses it.
		AccountsHandler handler = new AccountsHandler();
		handler.setUserContext(getUserContext());
		return handler.deleteAccountsByIds(multipleAccountIdsDetails, removeCollectionUnits, removeStorageLbms, removeListenerLbms, removeCollectedData);
	}

	public void setRemoveCollectionUnits(boolean removeCollectionUnits)
	{
		this.removeCollectionUnits = removeCollectionUnits;
	}

	public void setRemoveStorageLbms(boolean removeStorageLbms)
	{
		this.removeStorageLbms = removeStorageLbms;
	}

	public void setRemoveListenerLbms(boolean removeListenerLbms)
	{
		this.removeListenerLbms = removeListenerLbms;
	}

	public void setRemoveCollectedData(boolean removeCollectedData)
	{
		this.removeCollectedData = removeCollectedData;
	}

	public void setMultipleAccountIdsDetails(MultipleAccountIdsDetails multipleAccountIdsDetails)
	{
		this.multipleAccountIdsDetails = multipleAccountIdsDetails;
	}
}
