/*
 * Builds the REST responses for the accounts area: a view of accounts, the form for one account,
 * deleting accounts and saving one. Every public method follows one pattern. It configures a
 * back-end executer from the caller's arguments, builds a BERequest through the inherited
 * createRequest with a label and the single permission "addressBook", and returns whatever the
 * inherited proccessRequest gives for that pair. No state is kept between calls beyond the
 * CONF_MODEL_NAME constant, and each call creates fresh executers.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.SelectedIdsWrapper;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.data.ViewBEExecuterFactory;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountsViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.TableAccountsBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.AccountsViewAdapter;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.AccountsViewAdapterFactory;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;
import zalmerio.middleware.common.ZalmeRioRestResource;

public class AccountsViewService extends ZalmeRioRestResource 
{
	/**
	 * Model name passed with the view type to getViewRepresentation, so the view builder is
	 * resolved for the accounts configuration.
	 */
	public static final String CONF_MODEL_NAME				= "Accounts";
	
	public AccountsViewService() {}
	
	/**
	 * Same as buildAccountsViewWithSelectedIds with no SelectedIdsWrapper, so the adapter receives
	 * null for it.
	 */
	public Response buildAccountsView(HttpServletRequest request, String viewType, String filterType, String selectorType, String selectedId) 
	{
		return buildAccountsViewWithSelectedIds(request,viewType, filterType, selectorType, selectedId, null);
	}
	
	/**
	 * Tries the generic ViewBEExecuterFactory first, with a configured AccountsViewAdapter. Only
	 * when the factory returns null does it build an accounts-specific executer. Either way the
	 * result gets the view builder and request setup below.
	 */
	public Response buildAccountsViewWithSelectedIds(HttpServletRequest request, String viewType, String filterType, String selectorType, String selectedId, SelectedIdsWrapper selectedIdsWrapper) 
	{
		// A null viewType defaults to the lowercased name of ViewType.Table. An empty string is
		// not replaced and flows on as it is.
		if(viewType == null) viewType = ViewType.Table.toString().toLowerCase();
		// The lowercased copy is used only for the Table comparison in the fallback. The factory,
		// the view builder and the request label still get viewType as passed, so "TABLE" picks
		// TableAccountsBEExecuter in the fallback yet yields the label "accountsByView-TABLE".
		String normalizedViewType = viewType.toLowerCase();
		
		AccountsViewAdapter adapter = AccountsViewAdapterFactory.createAccountAdapter(filterType);
		adapter.setFilterType(filterType);
		adapter.setDetailed(true);
		adapter.setExcludeListeners(true);
		adapter.setSelectedIdsWrapper(selectedIdsWrapper);
	
		// The factory takes a set of path ids: one element when a selectedId is given, otherwise
		// an empty immutable set, never null.
		Set<String> pathIds = (selectedId != null) ? Collections.singleton(selectedId) :  Collections.<String>emptySet() ;
		ViewBEExecuter executer = ViewBEExecuterFactory.createExecuter(adapter, viewType, pathIds);
		// Fall back to the accounts executers when the factory has none for this view type
		if(executer == null)
		{
			AccountsViewBEExecuter accountsExecuter;
			// A case-insensitive match on the Table view selects the table executer. Every other
			// view type falls to the general AccountsViewBEExecuter.
			if(normalizedViewType.equals(ViewType.Table.toString().toLowerCase())) 
			{
				accountsExecuter = new TableAccountsBEExecuter();
			} 
			else 
			{
				accountsExecuter = new AccountsViewBEExecuter();
			}
			// The fallback gets the same listener, detail and filter settings as the adapter, plus
			// selectorType, which the factory path never receives.
			accountsExecuter.setExcludeListeners(true);
			accountsExecuter.setDetailed(true);
			accountsExecuter.setFilterTypes(filterType);
			accountsExecuter.setSelectorType(selectorType);
			executer = accountsExecuter;
		}
		// Applied after the if, so both the factory's executer and the fallback get the view
		// builder and have auditing turned off.
		executer.setViewBuilder(getViewRepresentation(viewType, AccountsViewService.CONF_MODEL_NAME));
		executer.setAuditEvent(false);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		// The label embeds the raw viewType, e.g. "accountsByView-table" for the default.
		BERequest req = this.createRequest(request, "accountsByView-" + viewType, permissions);

		return proccessRequest(executer, req);
	}

	public Response buildAccountFormExecuter(HttpServletRequest request, String sourceType, String accountId, String groupType, boolean duplicate) 
	{
		AccountFormBEExecuter executer = new AccountFormBEExecuter(sourceType, groupType);
		// A null or empty accountId yields a blank form: no data executer is attached and
		// sourceType stays as given. With an id, AccountBEExecuter loads the account in detail and
		// receives the duplicate flag.
		if(StringUtil.isNotEmpty(accountId)) 
		{
			AccountBEExecuter exe = new AccountBEExecuter();
			exe.setAccountId(accountId);
			exe.setDetailed(true);
			exe.setDuplicate(duplicate);
			executer.setDataExecuter(exe);
			executer.setAccountId(accountId);
			// Resolved before setSourceType and createRequest below, so both the executer and the
			// "accountForm-" label use the looked-up type when the caller sent none.
			sourceType = updateSourceType(sourceType, accountId);
		}

		executer.setSourceType(sourceType);
		executer.setGroupType(groupType);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = this.createRequest(request, "accountForm-" + sourceType, permissions);

		return proccessRequest(executer, req);
	}

	/**
	 * Returns sourceType unchanged unless it is null and accountId is non-empty; only then does it
	 * ask a new AccountsHandler for the type. If the lookup throws, the error is logged and null
	 * is returned. The caller then proceeds with a null type, giving for example the label
	 * "accountForm-null".
	 */
	public String updateSourceType(String sourceType, String accountId) 
	{
		if(sourceType == null && StringUtil.isNotEmpty(accountId)) 
		{
			AccountsHandler accountsHandler = new AccountsHandler();
			try 
			{
				sourceType = accountsHandler.getSourceTypeFromAccountID(accountId);
			} 
			catch (Exception e) 
			{
				log.error("Source type wasn't found for the supplied account ID.", e);
			}
		}
		return sourceType;
	}

	/**
	 * Four flags choose which related items are removed along with the accounts, and the ids come
	 * from multipleAccountIdsDetails. All are passed straight to AccountDeleteBEExecuter under the
	 * fixed label "accounts/remove".
	 */
	public Response deleteAccount(HttpServletRequest request, boolean removeCollectionUnits, boolean removeStorageLbms, boolean removeListenerLbms, boolean removeCollectedData,
			MultipleAccountIdsDetails multipleAccountIdsDetails) 
	{
		AccountDeleteBEExecuter exe = new AccountDeleteBEExecuter();
		exe.setRemoveCollectionUnits(removeCollectionUnits);
		exe.setRemoveStorageLbms(removeStorageLbms);
		exe.setRemoveListenerLbms(removeListenerLbms);
		exe.setRemoveCollectedData(removeCollectedData);
		exe.setMultipleAccountIdsDetails(multipleAccountIdsDetails);

		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = this.createRequest(request, "accounts/remove", permissions);

		return this.proccessRequest(exe, req);
	}

	/**
	 * sourceType becomes the executer's account type and is appended to the label, e.g.
	 * "saveAccountform-" followed by the type.
	 */
	public Response saveAccount(HttpServletRequest request,	String sourceType, Account account) 
	{
		AccountSaveBEExecuter executer = new AccountSaveBEExecuter();
		executer.setAccountType(sourceType);
		executer.setDetailed(true);
		executer.setAccount(account);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		BERequest req = this.createRequest(request, "saveAccountform-"	+ sourceType, permissions);
		return proccessRequest(executer, req);
	}

}
