/*
 * Picks the JSON form that describes an account and fills it with values for display.
 * executeProcess first resolves the form path into the inherited path field, then lets
 * FormBEExecuter load the form. getFormValues then adds a plugin account's user data to the
 * values. A source type backed by a plugin uses the plugin's resource form. Any other type gets a
 * path built under the account type folder from the source and group types, and that path must
 * stay inside the folder.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.manager.administration.accounts.DBDriversHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

public class AccountFormBEExecuter extends FormBEExecuter
{
	/**
	 * Base folder for every built form path, and the anchor that isInFormFolder checks against.
	 */
	private static final String RELATIVE_FORM_PATH = "administration/accounts/type/";
	protected String sourceType;
	protected String groupType;

	private DBDriversHandler dbDriversHandler;
	private String accountId;
	private String plugin;

	@Override
	public AuditMessage getAuditMessage()
	{
		AuditMessage auditMessage = new AuditMessage("View account form: " + this.accountId + " pluginKey: " + (this.plugin != null ? this.plugin : ""),
				AuditActionType.VIEW, AuditActionContext.ACCOUNTS);

		return auditMessage;
	}

	public AccountFormBEExecuter(String sourceType, String groupType)
	{
		this.sourceType = sourceType;
		this.groupType = groupType;

		this.dbDriversHandler = new DBDriversHandler();
	}

	@Override
	public Object executeProcess() throws Exception
	{
		// Must run before super.executeProcess, which works from path.
		this.path = getFormPathByType();

		return super.executeProcess();
	}

	protected String getFormPathByType()
	{
		String result = null;

		// With no group type given, the group is looked up from the existing account, and the
		// field is overwritten so later steps and getGroupType see it.
		if (this.groupType == null && this.accountId != null)
		{
			this.groupType = dbDriversHandler.getDbTypeFromAccountId(getUserContext(), accountId);
		}

		if (this.sourceType != null)
		{
			PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(this.sourceType);
			if (pluginKey != null)
			{
				try
				{
					// Both values are set before the lookup. If getPluginFormPath throws,
					// isResourcePath and plugin stay set while the code falls through to the
					// folder-based path below.
					this.isResourcePath = true;
					this.plugin = pluginKey.toString();
					return PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.ACCOUNT, pluginKey);
				}
				catch (Exception e)
				{
					// Failed to find plugin form by pluginKey
					log.error("Could not load plugin form (plugin key: " + pluginKey + ")", e);
				}
			}
		}

		// With an available driver, 'other' and 'datasources' produce the same names the general
		// case would, namely the group's own form. With no driver, the group's download form is
		// used: sourceType db and group mysql without a driver give
		// administration/accounts/type/db/mysql_download.json. With no group at all, only
		// sourceType.json is used.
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
					result = RELATIVE_FORM_PATH + sourceType + "/" + groupType + ".json";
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

		// A null sourceType still yields a path at this point, for example
		// administration/accounts/type/null.json.
		if (!isInFormFolder(result))
		{
			throw new IllegalArgumentException("Invalid source type or group type.");
		}

		return result;

	}

	/**
	 * Normalizing removes '..' segments before the prefix test. A sourceType of '../x' gives
	 * administration/accounts/x.json, which fails the test. A path equal to the folder itself is
	 * also refused.
	 */
	private static boolean isInFormFolder(String formPath)
	{
		Path base = Paths.get(RELATIVE_FORM_PATH).normalize();
		Path resolved = Paths.get(formPath).normalize();
		return resolved.startsWith(base) && !resolved.equals(base);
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

	public String getAccountId()
	{
		return accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	@Override
	protected Map<String, Object> getFormValues(Form form) throws Exception
	{
		Map<String, Object> formValues = super.getFormValues(form);

		// Only plugin accounts get extra values; formData is the object the inherited form logic
		// loaded.
		if (formValues != null && (this.formData instanceof PluginAccount))
		{
			PluginAccount pluginAccountResult = (PluginAccount) this.formData;
			JSONObject userData = pluginAccountResult.getUserData();
			if (userData != null)
			{
				// Keys the plugin names as secure fields are skipped, so their values never enter
				// the form. Null keys are ignored. putIfAbsent keeps any value the base form
				// already supplied.
				Collection<String> allSecureFields = PluginManager.getInstance().getAllSecureFields(pluginAccountResult.getPluginKey());
				for (Object k : userData.keySet())
				{
					if (k == null)
					{
						continue;
					}
					String keyStr = k.toString();
					if (allSecureFields.contains(keyStr))
					{
						continue;
					}
					formValues.putIfAbsent(keyStr, userData.get(k));
				}
			}
		}

		return formValues;
	}
}
