/*
 * A request to remove an account, with what is to be removed along with it.
 */
package zalmerio.eye.media;

import zalmerio.eye.site.UserContext;

/**
 * Only the account and the user context are fixed at construction; each of the four removal flags
 * starts false, as any boolean field does, until its setter turns it on.
 */
public class AccountAdministrationRequest
{
	/**
	 * AddressBook.removeAccount(AccountAdministrationRequest) removes the entry stored under this
	 * account's id, so the account must carry the id it has in the address book.
	 */
	private final Account account;
	/**
	 * Handed on unchanged with the id to AddressBook.removeAccount(String, UserContext).
	 */
	private final UserContext userContext;
	/**
	 * The flags below are set one by one after construction, and each setter changes only its own
	 * flag.
	 */
	private boolean removeCollectionUnits;
	private boolean removeStorageLbms;
	private boolean removeCollectedData;
	private boolean removeListenerLbms;

	public AccountAdministrationRequest(Account account, UserContext userContext)
	{
		this.account = account;
		this.userContext = userContext;
	}

	public Account getAccount()
	{
		return account;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public boolean isRemoveCollectionUnits()
	{
		return removeCollectionUnits;
	}

	public void setRemoveCollectionUnits(boolean removeCollectionUnits)
	{
		this.removeCollectionUnits = removeCollectionUnits;
	}

	public boolean isRemoveStorageLbms()
	{
		return removeStorageLbms;
	}

	public void setRemoveStorageLbms(boolean removeStorageLbms)
	{
		this.removeStorageLbms = removeStorageLbms;
	}

	public boolean isRemoveCollectedData()
	{
		return removeCollectedData;
	}

	public void setRemoveCollectedData(boolean removeCollectedData)
	{
		this.removeCollectedData = removeCollectedData;
	}

	public boolean isRemoveListenerLbms()
	{
		return removeListenerLbms;
	}

	public void setRemoveListenerLbms(boolean removeListenerLbms)
	{
		this.removeListenerLbms = removeListenerLbms;
	}
}
