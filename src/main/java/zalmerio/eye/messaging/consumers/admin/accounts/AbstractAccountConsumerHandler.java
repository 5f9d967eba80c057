/*
 * Base of the handlers that add an account to the node's address book from a message: the
 * subclass makes the account (createAccount) and fills it from the message (updateAccount, which
 * sets the response's error and returns false when the message lacks something). The account gets
 * the message's "name" property as its name and is added to the address book; the response data is
 * the new account's id.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.site.UserContext;

public abstract class AbstractAccountConsumerHandler extends ZalmerioMessageConsumerHandler
{
	@Override
	public void messageArrived(ZalmeRioMessage message)
	{
		if (!verify(message, "addressBook"))
			return;
		String name = (String) message.getProperty("name");
		try
		{
			UserContext userContext = getUserContext(message);
			Account acc = createAccount(message);
			if (name != null)
				acc.setAccountName(name);
			if (!updateAccount(message, acc, userContext))
				return;
			AddressBook.getInstance().addAccount(acc, userContext);
			responseMessage.setData(acc.getId());
			AuditManager.getInstance().write(10, userContext, "CHANGE", "add account", "ACCOUNTS", "add account " + acc.getAccountName());
		}
		catch (Exception e)
		{
			log.error("Failed to add account " + name + " for message " + getErrorProperties(message), e);
			responseMessage.setError("Failed to add account " + name + " for message " + getErrorProperties(message), e);
		}
	}

	protected abstract Account createAccount(ZalmeRioMessage message);

	protected abstract boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception;
}
