/*
 * Lists the current user's accounts through AccountsHandler, narrowed by a filter type and by the
 * detailed and excludeListeners flags, then converts them with the inherited list conversion. The
 * audit entry records the detailed flag. Subclasses reuse these fields and getters to present the
 * same list in another shape.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;

public class AccountsViewBEExecuter extends ListViewBEExecuter
{
	protected String filterType = null;
	protected boolean detailed = false;
	protected boolean excludeListeners = false;
	/**
	 * Read once, when each executer instance is created, and defaults to false if the property is
	 * unset.
	 */
	protected boolean showVerifyDebugModeProperty = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("showVerifyDebugMode", false);

	protected boolean isShowVerifyDebugMode()
	{
		UserContext userContext = getUserContext();

		// True only when the property is on and there is no user context, no user, or an admin
		// user. For example, with the property on and a non-admin user, the result is false.
		return showVerifyDebugModeProperty && (userContext == null || (userContext != null && (userContext.getUser() == null || userContext.getUser().isAdmin())));
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("View accounts detailed: " + detailed, AuditActionType.VIEW, AuditActionContext.ACCOUNTS);
	}

	@Override
	protected List<Object> getListModel() throws Exception
	{

		AccountsHandler handler = new AccountsHandler();
		List<Account> list = handler.listAccounts(getUserContext(), getFilterTypes(), isDetailed(), excludeListeners);
		return convert(list, new Object());

	}

	/**
	 * This getter and its setter carry a plural name but handle the single filterType string,
	 * which listAccounts receives unchanged.
	 */
	public String getFilterTypes()
	{
		return filterType;
	}

	public void setFilterTypes(String filterType)
	{
		this.filterType = filterType;
	}

	@Override
	protected String getObjectType()
	{
		return "Account";
	}

	public boolean isDetailed()
	{
		return detailed;
	}

	public void setDetailed(boolean detailed)
	{
		this.detailed = detailed;
	}

	public boolean isExcludeListeners()
	{
		return excludeListeners;
	}

	public void setExcludeListeners(boolean excludeListeners)
	{
		this.excludeListeners = excludeListeners;
	}

}
