/*
 * Saves an account submitted through a form. init chooses the form and the account type to create
 * from sourceType: a plugin type, 'db' with a group type, or any other type as a plain JSON form.
 * It fails early when no form can be located or the built path leaves the form folder.
 * getResultObject supplies a default account of that type, and saveResult stores an account
 * through AccountsHandler after applying the requested id and checking for a name clash.
 * getSelectedIds reports the saved id.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.DBDriversHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

public class AccountFormSaveBEExecuter extends SaveFormBEExecuter
{
	private static final Logger log = Logger.getLogger(AccountFormSaveBEExecuter.class);
	private static final String RELATIVE_FORM_PATH = "administration/accounts/type/";

	protected boolean detailed = true;
	protected String accountType = null;
	protected String accountId = null;

	protected String sourceType;
	protected String groupType;

	private String plugin;

	private DBDriversHandler dbDriversHandler = new DBDriversHandler();

	@Override
	public void init(BERequest request) throws Exception
	{
		// The fields below are read only after super.init returns.
		super.init(request);

		if (sourceType != null)
		{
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
					// A plugin whose form cannot be located stops init with a missing-resource
					// error; there is no fallback to a folder form.
					throw new MiddlewareMissingResourceException(
							"Could not locate plugin account form (plugin key: " + pluginKey.toString() + ")", e);
				}

				this.setResourcePath(true);
				// This account type of 'plugin' is what getResultObject later passes to
				// getAccountByType.
				this.setAccountType("plugin");
				this.setPath(path);
				this.setSourceType(sourceType);
			}
			else if ("db".equals(sourceType))
			{
				// For db, an existing account can supply the group. If neither a group nor an
				// account id is given, or the lookup returns null, init fails.
				if (this.groupType == null && this.accountId != null)
				{
					DBDriversHandler dbDriversHandler = new DBDriversHandler();
					this.groupType = dbDriversHandler.getDbTypeFromAccountId(getUserContext(), accountId);
				}

				if (this.groupType == null)
				{
					throw new MiddlewareException("Group type is null, please supply a suitable group type.");
				}
				// A db save always uses the group's own form and does not check driver
				// availability; group oracle gives administration/accounts/type/db/oracle.json.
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
				String formPath = RELATIVE_FORM_PATH + sourceType + ".json";
				if (!isInFormFolder(formPath))
				{
					throw new MiddlewareException("Invalid source type, please supply a suitable source type.");
				}
				this.setPath(formPath);
				// The raw sourceType becomes the account type, so it must be a type that
				// getAccountByType recognizes.
				this.setAccountType(sourceType);
			}

		}
		else
		{
			throw new MiddlewareException("Source type is null, please supply a suitable source type.");
		}
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		AuditMessage auditMessage = new AuditMessage(
				"Save account form: " + this.accountId + " type: " + this.accountType + " pluginKey: " + (this.plugin != null ? this.plugin : ""),
				AuditActionType.CHANGE, AuditActionContext.ACCOUNTS);

		return auditMessage;
	}

	@Override
	protected Object getResultObject()
	{
		AccountsHandler handler = new AccountsHandler();
		if (this.accountType != null)
		{
			try
			{
				// Errors while creating the default account are logged and rethrown, so the caller
				// sees the real cause.
				Account acc = handler.getAccountByType(this.accountType);

				PluginKey pluginKey = null;
				// The plugin key is looked up again from sourceType and also kept in plugin for
				// the audit text. getAuditMessage shows an empty plugin key until this step has
				// run.
				if (acc instanceof PluginAccount && this.sourceType != null
						&& (pluginKey = PluginManagerHelper.getPluginKeyByType(this.sourceType)) != null)
				{
					((PluginAccount) acc).setPluginKey(pluginKey);
					this.plugin = pluginKey.toString();
				}

				return acc;
			}
			catch (Exception e)
			{
				log.error("Failed to create defaults account for type " + this.accountType, e);
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		return null;
	}

	@Override
	protected Object saveResult(Object obj) throws Exception
	{
		AccountsHandler handler = new AccountsHandler();
		if (obj != null)
		{

			Account acc = (Account) obj;
			// An id already on the account wins. The request's accountId fills the id only when it
			// is missing and accountId is non-empty.
			if (acc.getId() == null && this.accountId != null && accountId.length() > 0)
			{
				acc.setId(this.accountId);
			}

			// The duplicate-name check runs only for accounts still without an id. An account that
			// already has an id skips it.
			if (acc.getId() == null && handler.checkIfAccountsHaveTheSameName(acc, handler))
			{
				throw new MiddlewareException(
						"Account name '" + acc.getName() + "' already exists. Please enter a different account name.");
			}

			return handler.saveAccount(getUserContext(), acc, isDetailed());
		}
		// A null object saves nothing and returns null.
		return null;
	}

	/**
	 * Uses the same branch rules as the form view, except that an available driver for any group
	 * other than 'other' or 'datasources' maps to the shared dbDriverForm.json. For example,
	 * sourceType db with group oracle gives administration/accounts/type/db/dbDriverForm.json.
	 */
	protected String getFormPathByType()
	{
		String result = null;

		if (this.groupType != null && this.groupType.length() > 0)
		{
			if (dbDriversHandler.isDriverAvailable(this.groupType))
			{
				if (this.groupType.equals("other"))
				{
					result = RELATIVE_FORM_PATH + sourceType + "/other.json";
				}
				else if (this.groupType.equals("datasources"))
				{
					result = RELATIVE_FORM_PATH + sourceType + "/datasources.json";
				}
				else
				{
					result = RELATIVE_FORM_PATH + sourceType + "/dbDriverForm.json";
				}
			}
			else
			{
				result = RELATIVE_FORM_PATH + sourceType + "/" + groupType + "_download.json";
			}
		}
		else
		{
			result = RELATIVE_FORM_PATH + sourceType + ".json";
		}

		if (!isInFormFolder(result))
		{
			throw new IllegalArgumentException("Invalid source type or group type.");
		}

		return result;

	}

	/**
	 * Keeps a built path under the form folder once '..' segments are resolved; the folder itself
	 * does not count as inside.
	 */
	private static boolean isInFormFolder(String formPath)
	{
		Path base = Paths.get(RELATIVE_FORM_PATH).normalize();
		Path resolved = Paths.get(formPath).normalize();
		return resolved.startsWith(base) && !resolved.equals(base);
	}

	public boolean isDetailed()
	{
		return detailed;
	}

	public void setDetailed(boolean detailed)
	{
		this.detailed = detailed;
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

	@Override
	protected Set<String> getSelectedIds(Object obj)
	{
		// Returns a one-element set holding the account's id, or null when there is no account or
		// its id is null or empty.
		Account acc = (Account) obj;
		if (acc != null && acc.getId() != null && acc.getId().length() > 0)
		{
			Set<String> set = new HashSet<>();
			set.add(acc.getId());
			return set;
		}
		return null;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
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
