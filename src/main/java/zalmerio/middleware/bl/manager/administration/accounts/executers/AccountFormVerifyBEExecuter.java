/*
 * Checks an account submitted through a form without saving it, and writes no audit entry. init
 * picks the form and account type from sourceType by the same rules as saving: a plugin's form, a
 * db form named after the group type, or a plain form per type, always kept inside the form
 * folder. getResultObject supplies a default account of that type. verifyResult applies the id and
 * the name check, then asks AccountsHandler to verify the account. getVerificationDetails
 * describes the request as text.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.VerifyFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.DBDriversHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

public class AccountFormVerifyBEExecuter extends VerifyFormBEExecuter
{
	private static final Logger log = Logger.getLogger(AccountFormVerifyBEExecuter.class);

	protected String accountType = null;
	protected String accountId = null;
	private String sourceType = null;
	protected String groupType = null;

	@Override
	public void init(BERequest request) throws Exception
	{
		super.init(request);

		if (sourceType != null)
		{
			// A plugin match takes precedence over both the 'db' branch and the plain branch.
			PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(sourceType);
			if (pluginKey != null)
			{
				String path = null;
				try
				{
					path = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.ACCOUNT, pluginKey);

				}
				catch (Exception e)
				{
					// init fails here when a plugin form cannot be located, rather than falling
					// back.
					throw new MiddlewareMissingResourceException(
							"Could not locate plugin account form (plugin key: " + pluginKey.toString() + ")", e);
				}

				this.setResourcePath(true);
				this.setAccountType("plugin");
				this.setPath(path);
				this.setSourceType(sourceType);
			}
			else if ("db".equals(sourceType))
			{
				// When no group type was sent, the group is looked up from the existing account.
				// If it is still null afterwards, init stops.
				if (this.groupType == null && this.accountId != null)
				{
					DBDriversHandler dbDriversHandler = new DBDriversHandler();
					this.groupType = dbDriversHandler.getDbTypeFromAccountId(getUserContext(), accountId);
				}

				if (this.groupType == null)
				{
					throw new MiddlewareException("Group type is null, please supply a suitable group type.");
				}
				// sourceType db with group mysql gives administration/accounts/type/db/mysql.json,
				// which passes the folder check. A group such as ../../x normalizes to
				// administration/accounts/x.json and is refused.
				String formPath = "administration/accounts/type/" + sourceType + "/" + groupType + ".json";
				if (!isInFormFolder(formPath))
				{
					throw new MiddlewareException("Invalid group type, please supply a suitable group type.");
				}
				this.setPath(formPath);
				this.setAccountType("db");
			}
			else
			{
				String formPath = "administration/accounts/type/" + sourceType + ".json";
				if (!isInFormFolder(formPath))
				{
					throw new MiddlewareException("Invalid source type, please supply a suitable source type.");
				}
				this.setPath(formPath);
				this.setAccountType(sourceType);
			}

		}
		else
		{
			throw new MiddlewareException("Source type is null, please supply a suitable source type.");
		}
	}

	/**
	 * Applies the same rule as saving: after normalizing, the path must lie strictly inside the
	 * form folder.
	 */
	private static boolean isInFormFolder(String formPath)
	{
		Path base = Paths.get("administration/accounts/type/").normalize();
		Path resolved = Paths.get(formPath).normalize();
		return resolved.startsWith(base) && !resolved.equals(base);
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}

	@Override
	protected Object getResultObject()
	{

		AccountsHandler handler = new AccountsHandler();
		Account account = null;
		if (this.accountType != null)
		{
			try
			{
				account = handler.getAccountByType(this.accountType);
				// The plugin key is set even when the lookup returns null, and no plugin name is
				// kept for auditing.
				if (account instanceof PluginAccount && this.getSourceType() != null)
				{
					((PluginAccount) account).setPluginKey(PluginManagerHelper.getPluginKeyByType(sourceType));
				}
				return account;
			}
			catch (Exception e)
			{
				// Failures are logged with the account id and rethrown, so the caller sees the
				// real cause.
				log.error("Unable to get account from id [" + this.accountId + "]", e);
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		return null;
	}

	@Override
	protected boolean verifyResult(Object obj) throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		if (obj != null)
		{

			Account acc = (Account) obj;
			// Here a non-empty accountId always replaces the account's id, whereas saving only
			// fills a missing one. The name-clash check then applies only when the account has no
			// id.
			if (this.accountId != null && accountId.length() > 0)
			{
				acc.setId(this.accountId);
			}
			if (acc.getId() == null && handler.checkIfAccountsHaveTheSameName(acc, handler))
			{
				throw new MiddlewareException(
						"Account name '" + acc.getName() + "' already exists. Please enter a different account name.");
			}

			return handler.verifyAccount(getUserContext(), acc, false);
		}

		// Reached when the account is null, as getResultObject returns when no account type is
		// set.
		throw new Exception("Account type was not supplied");
	}

	public String getAccountType()
	{
		return accountType;
	}

	public void setAccountType(String accountType)
	{
		this.accountType = accountType;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	@Override
	protected String getVerificationDetails()
	{
		// Null values print as empty, so type db with no id gives 'AccountType=db , accountId='.
		return "AccountType=" + (this.getAccountType() == null ? "" : this.getAccountType()) + " , " + "accountId="
				+ (this.getAccountId() == null ? "" : this.getAccountId());
	}

	public String getGroupType()
	{
		return groupType;
	}

	public void setGroupType(String groupType)
	{
		this.groupType = groupType;
	}
}
