/*
 * REST endpoints under "accounts", guarded by @Secured, for listing accounts, building and saving
 * account forms, verifying, enabling and deleting accounts, listing DB and account types, and
 * uploading DB drivers. Views, plain saves and deletes go to a new AccountsViewService. Every
 * other endpoint sets up a BE executer from its parameters, builds a BERequest through
 * createRequest with an operation name and the single "addressBook" permission, and passes both to
 * proccessRequest.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.SelectedIdsWrapper;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountEnableBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountFormSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountFormVerifyBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountTypesBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountUpdateBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountVerifyBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.DBTypesAccountsBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.UploadDBDriverBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("accounts")
public class AccountResource extends ZalmeRioRestResource {
	/**
	 * Passed with the chosen viewType to getViewRepresentation, to build the view returned after a
	 * form save.
	 */
	public static final String CONF_MODEL_NAME = "Accounts";
	
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAccounts(@Context HttpServletRequest request, @QueryParam("viewType") String viewType, @QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType, @QueryParam("selectedId") String selectedId) {
		// All four query parameters are optional and are passed on as they arrive, null included.
		return new AccountsViewService().buildAccountsView(request, viewType, filterType, selectorType, selectedId );
	}

	@POST
	@Path("fetch-with-selected-ids")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response fetchAllAccountsWithSelectedIds(@Context HttpServletRequest request, @QueryParam("viewType") String viewType, @QueryParam("filterType") String filterType,
											 @QueryParam("selectorType") String selectorType, SelectedIdsWrapper selectedIdsWrapper) {
		// selectedId is passed as null because the selected ids come from the request body
		// wrapper.
		return new AccountsViewService().buildAccountsViewWithSelectedIds(request, viewType, filterType, selectorType, null, selectedIdsWrapper);

	}


	
	@GET
	@Path("apptag/{appTagId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAccountsByAppTag(@Context HttpServletRequest request, @PathParam("appTagId") String apptagId) {
         // Reuses the list endpoint with selectorType "apptag-" plus the id, so appTagId 7 gives
         // "apptag-7"; the view and filter types are left null.
         return getAccounts(request, null, null, "apptag-"+apptagId, null);
	}
	
	
	@GET
    @Path("type/{sourceType}/new")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getAccountFormByType(@Context HttpServletRequest request, @PathParam("sourceType") String sourceType) {
		// sourceType becomes part of a form file path, so a value with a slash, a backslash, a NUL
		// or exactly ".." is answered with 400 before any path is built.
		if (!isSingleFileName(sourceType)) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		FormBEExecuter executer = new FormBEExecuter();
		// For example, sourceType "db" loads "administration/accounts/type/db.json".
		executer.setPath("administration/accounts/type/"+sourceType+".json");
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");

		BERequest req = createRequest(request, "getAccountFormByType-"+sourceType, permissions);
		
		return proccessRequest(executer, req);
	}
	
	
	@GET
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAccountForm(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType, @QueryParam("duplicate") boolean duplicate) {
		// The duplicate endpoint below makes the same call, and the duplicate flag is read from
		// the query string in both.
		return new AccountsViewService().buildAccountFormExecuter(request, sourceType, accountId, groupType, duplicate);
	}
	
	
	@GET
	@Path("duplicate")
	@Produces(MediaType.APPLICATION_JSON)
	public Response duplicateAccount(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType, @QueryParam("duplicate") boolean duplicate) {
		// The flag is not forced to true here, so calling this without duplicate=true behaves
		// exactly like GET form.
		return new AccountsViewService().buildAccountFormExecuter(request, sourceType, accountId, groupType, duplicate);
	}
	
	
	@POST
    @Path("form")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response addAccountForm(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("viewType") String viewType, @QueryParam("groupType") String groupType, MapValues mapValues) {
		AccountFormSaveBEExecuter executer = new AccountFormSaveBEExecuter();
		
		// A missing or empty viewType falls back to "list" for the view built after saving.
		if (viewType == null || viewType.length() == 0) {
			viewType = "list";
		}
		
		// The source type is resolved through the service using accountId before it is given to
		// the executer and used in the operation name.
		sourceType = new AccountsViewService().updateSourceType(sourceType, accountId);
		
		executer.setGroupType(groupType);
		executer.setSourceType(sourceType);
		// The form field values come from the JSON body.
		executer.setValues(mapValues.getValues());
		executer.setDetailed(true);
		executer.setAccountId(accountId);
		
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");

		BERequest req = createRequest(request, "saveAccountform-"+sourceType, permissions);
		
		return proccessRequest(executer, req);
	}
	
	
	@PUT
    @Path("form")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response editAccountForm(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType, @QueryParam("viewType") String viewType, MapValues mapValues) {
		// Builds the same executer as addAccountForm with the setters in a different order, and
		// uses the same operation name; only the HTTP method differs.
		AccountFormSaveBEExecuter executer = new AccountFormSaveBEExecuter();
		
		if (viewType == null || viewType.length() == 0) {
			viewType = "list";
		}
		
		sourceType = new AccountsViewService().updateSourceType(sourceType, accountId);

		executer.setSourceType(sourceType);
		executer.setGroupType(groupType);
		executer.setValues(mapValues.getValues());
		executer.setDetailed(true);
		executer.setAccountId(accountId);
	
		
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");

		BERequest req = createRequest(request, "saveAccountform-"+sourceType, permissions);
		
		return proccessRequest(executer, req);
	}
	
	
	@POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response addAccount(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, Account account) {
		// Saves an Account object sent directly in the body, not form values.
		return new AccountsViewService().saveAccount(request, sourceType, account);
	}
	

	
	@POST
    @Path("form/verify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response formVerify(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType, @QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType, @QueryParam("isOnSave") boolean isOnSave, MapValues mapValues) throws MiddlewareMissingResourceException {
		AccountFormVerifyBEExecuter executer = new AccountFormVerifyBEExecuter();
		
		sourceType = new AccountsViewService().updateSourceType(sourceType, accountId);
		executer.setSourceType(sourceType);
		executer.setGroupType(groupType);
		// isOnSave tells the verifier whether the check runs as part of a save, and is passed
		// through unchanged.
		executer.setOnSave(isOnSave);
		executer.setValues(mapValues.getValues());
		executer.setAccountId(accountId);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");

		BERequest req = createRequest(request, "verifyAccountform-"+sourceType, permissions);
		
		return proccessRequest(executer, req);
	}
	
	
	@POST
    @Path("verify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	public Response verify(@Context HttpServletRequest request, @QueryParam("accountId") String accountId, @QueryParam("isDebug") boolean isDebug) {
		// Verifies an account that is already stored, identified only by accountId, with isDebug
		// passed through.
		AccountVerifyBEExecuter executer = new AccountVerifyBEExecuter();
	
		executer.setAccountId(accountId);
		executer.setDebug(isDebug);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		
		BERequest req = createRequest(request, "accounts/verify", permissions);
		
		return proccessRequest(executer, req);
	}
	
	
	@GET
    @Path("account/{accountId}")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getAccounts(@Context HttpServletRequest request, @PathParam("accountId") String accountId) {
		// Overloads the list method's name; this one returns a single account by path id with
		// detailed output.
		AccountBEExecuter executer = new AccountBEExecuter();
		executer.setAccountId(accountId);
		executer.setDetailed(true);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		
		BERequest req = createRequest(request, "accounts/"+accountId, permissions);
		
		return proccessRequest(executer, req);
	}
	
	
	@POST
	@Path("form-update")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateDbAccountForm(@Context HttpServletRequest request, @QueryParam("sourceType") String sourceType,
										@QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType, MapValues mapValues) {
		// sourceType falls back to "db" when it is absent, while groupType is passed as given.
		AccountUpdateBEExecuter executer = new AccountUpdateBEExecuter(sourceType == null ? "db" : sourceType, groupType);
		executer.setValues(mapValues.getValues());
		
		// An AccountBEExecuter that loads the stored account is attached only for a non-empty
		// accountId; otherwise the update works from the submitted values alone.
		if (accountId != null && accountId.length() > 0) {
			AccountBEExecuter exe = new AccountBEExecuter();
			exe.setAccountId(accountId);
			exe.setDetailed(true);

			executer.setDataExecuter(exe);
		}
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		
		BERequest req = createRequest(request, "accounts/update-form", permissions);
		return proccessRequest(executer, req);
	}
	
	
	@GET
    @Path("db-types")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getDbTypes(@Context HttpServletRequest request) {
		DBTypesAccountsBEExecuter exe = new DBTypesAccountsBEExecuter();
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
		
		BERequest req = createRequest(request, "accounts/db-types", permissions);
		return proccessRequest(exe, req);
		
	}
	
	
	@POST
	@Path("upload-driver")
	@Produces(MediaType.APPLICATION_JSON)
	public Response uploadDBDriver(@Context HttpServletRequest request, @QueryParam("fileName") String fileName, @QueryParam("groupType") String groupType) {
        // The executer receives the raw servlet request together with fileName and groupType.
        UploadDBDriverBEExecuter exe = new UploadDBDriverBEExecuter(request,fileName,groupType);
        
        List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");
        
        BERequest req = createRequest(request, "uploadDBDriver", permissions);
        return proccessRequest(exe, req);
	}
	
	
	
	@GET
    @Path("account-types")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getAccountTypes(@Context HttpServletRequest request) {
		AccountTypesBEExecuter exe = new AccountTypesBEExecuter();
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");

		BERequest req = createRequest(request, "accounts/account-types", permissions);
		return proccessRequest(exe, req);
	}
	
	
	
	@POST
	@Path("enable")
	@Produces(MediaType.APPLICATION_JSON)
	public Response enableAccount(@Context HttpServletRequest request, EnableAccountDetails enableAccountDetails) {
		// Which accounts to enable or disable comes entirely from the body object.
		AccountEnableBEExecuter exe = new AccountEnableBEExecuter();
		exe.setEnableAccountDetails(enableAccountDetails);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addressBook");

		BERequest req = createRequest(request, "accounts/enable", permissions);
		return proccessRequest(exe, req);
	}
	
	
	@POST
	@Path("delete")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteAccount(@Context HttpServletRequest request, @QueryParam("removeCollectionUnits") boolean removeCollectionUnits,
                                  @QueryParam("removeStorageLbms") boolean removeStorageLbms,
                                  @QueryParam("removeListenerLbms") boolean removeListenerLbms,
                                  @QueryParam("removeCollectedData") boolean removeCollectedData, MultipleAccountIdsDetails multipleAccountIdsDetails) {
		// Each of the four removal flags is false when its query parameter is missing, since they
		// are primitive booleans; the account ids come from the body.
		return new AccountsViewService().deleteAccount(request, removeCollectionUnits, removeStorageLbms, removeListenerLbms, removeCollectedData, multipleAccountIdsDetails);
	}

	/**
	 * True only for a non-null, non-empty name with no slash, no backslash and no NUL, and not
	 * exactly ".."; "mysql" passes, while "../x" fails on its slash.
	 */
	private static boolean isSingleFileName(String name) {
		return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.equals("..") && name.indexOf('\0') < 0;
	}

}
