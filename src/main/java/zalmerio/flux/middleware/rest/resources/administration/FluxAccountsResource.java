/*
 * Exposes the Flux account endpoints under flux/accounts: listing accounts, fetching an account
 * form, saving a new account and deleting accounts. Each handler maps the account type from the
 * path to a plugin key with PluginManagerHelper.convertAccountTypeToPluginKey where it needs one.
 * It then hands the work to a new AccountsViewService, so no state is shared between requests.
 * Routing relies on JAX-RS matching, which prefers literal segments such as /repository, /delete
 * and /form over the /{sourceType} template.
 */
package zalmerio.flux.middleware.rest.resources.administration;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.administration.AccountsViewService;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("flux/accounts")
@Tag(name = "Flux", description = "this is the root of the flux api")
public class FluxAccountsResource extends ZalmeRioRestResource {
	/**
	 * Absolute path built by appending a relative conf path to Configuration.ZALMERIO_ROOT_PATH;
	 * being static and final, it is fixed when the class loads.
	 */
	public final static String PATH_TO_ACCOUNTS_MAPPING_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/accountsMapping.json";

	/**
	 * GET /flux/accounts/{sourceType} lists accounts of one type; a request for
	 * /flux/accounts/repository never lands here because the literal /repository route in
	 * getRepositoryAccounts wins the JAX-RS match.
	 */
	@GET
	@Path("/{sourceType}")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "Save / edit account", description = "Save repository, source or service account", parameters = {
			@Parameter(name = "sourceType", in = ParameterIn.PATH, required = true, description = "Type of account", schema = @Schema(type = "string", allowableValues = { "repository", "source", "service", "checksum", "fileset", "notification", "policy", "setting" })) },
			requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(oneOf = PluginAccount.class))), responses = {
					@ApiResponse(responseCode = "200", description = "Account saved successfully", content = @Content(schema = @Schema(implementation = PluginAccount.class))),
					@ApiResponse(responseCode = "400", description = "Bad request", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))),
					@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))) })
	/**
	 * This method is used to return the accounts view.
	 *
	 * @param request
	 * @param viewType
	 * @param filterType   replaced by the plugin key of the source type
	 * @param selectorType
	 * @param selectedId
	 * @param sourceType
	 * @return accounts view
	 */
	public Response getAccounts(@Context HttpServletRequest request, @QueryParam("viewType") String viewType, @QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType, @QueryParam("selectedId") String selectedId, @PathParam("sourceType") String sourceType) {
		// Whatever the client sent as the filterType query parameter is discarded; the filter is
		// always the plugin key derived from the path segment, e.g. a call with sourceType
		// "source" and filterType "x" builds the view filtered by the key for "source".
		filterType = PluginManagerHelper.convertAccountTypeToPluginKey(sourceType);
		// viewType, selectorType and selectedId are passed through untouched and may be null when
		// the query string omits them.
		return new AccountsViewService().buildAccountsView(request, viewType, filterType, selectorType, selectedId);
	}

	/**
	 * This method is used to return the account form.
	 *
	 * @param request
	 * @param accountId
	 * @param groupType
	 * @param duplicate
	 * @param sourceType
	 * @return form representation
	 */
	@GET
	@Path("/form/{sourceType}")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "Get account form", description = "Get repository, source or service account form", parameters = {
			@Parameter(name = "sourceType", in = ParameterIn.PATH, required = true, description = "Type of account", schema = @Schema(type = "string", allowableValues = { "repository", "source", "service", "checksum", "fileset", "notification", "policy" })) },
			requestBody = @RequestBody(required = true, content = @Content(schema = @Schema(oneOf = PluginAccount.class))), responses = {
					@ApiResponse(responseCode = "200", description = "Account form retrieved successfully", content = @Content(schema = @Schema(implementation = PluginAccount.class))),
					@ApiResponse(responseCode = "400", description = "Bad request", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))),
					@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))) })
	public Response getAccountForm(@Context HttpServletRequest request, @QueryParam("accountId") String accountId, @QueryParam("groupType") String groupType, @QueryParam("duplicate") boolean duplicate, @PathParam("sourceType") String sourceType) {
		// The form is looked up by plugin key, not by the raw path value, so the path segment must
		// be a type that convertAccountTypeToPluginKey understands.
		sourceType = PluginManagerHelper.convertAccountTypeToPluginKey(sourceType);
		// duplicate is a primitive query parameter, so JAX-RS gives it false when the client
		// leaves it out; accountId and groupType arrive as null in that case.
		return new AccountsViewService().buildAccountFormExecuter(request, sourceType, accountId, groupType, duplicate);
	}

	/**
	 * This method is used to delete accounts.
	 * 
	 * @param request
	 * @param removeCollectionUnits
	 * @param removeStorageLbms
	 * @param removeListenerLbms
	 * @param removeCollectedData
	 * @param multipleAccountIdsDetails the ids of the accounts to delete
	 * @return deletion result
	 */
	@POST
	@Path("/delete")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "Delete account", description = "Delete an existing account",
			responses = {
					@ApiResponse(responseCode = "200", description = "Account deleted successfully", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))),
					@ApiResponse(responseCode = "400", description = "Bad request", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))),
					@ApiResponse(responseCode = "404", description = "Account not found", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))),
					@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))) })
	public Response deleteAccount(@Context HttpServletRequest request, @QueryParam("removeCollectionUnits") boolean removeCollectionUnits, @QueryParam("removeStorageLbms") boolean removeStorageLbms, @QueryParam("removeListenerLbms") boolean removeListenerLbms, @QueryParam("removeCollectedData") boolean removeCollectedData, MultipleAccountIdsDetails multipleAccountIdsDetails) {
		// All four remove* flags are primitives and default to false when absent, so a bare POST
		// to /delete asks only for the accounts listed in the body to be removed. Because /delete
		// is a literal path, it takes precedence over POST /{sourceType}, and addAccount can never
		// receive "delete" as a type.
		return new AccountsViewService().deleteAccount(request, removeCollectionUnits, removeStorageLbms, removeListenerLbms, removeCollectedData, multipleAccountIdsDetails);
	}

	/**
	 * This method adds a new account based on given source type
	 * 
	 * @param request     The HTTP request object
	 * @param sourceType  The type of the account to be created
	 * @param account     The account to be created
	 * @return The JSON representation of the created account
	 */
	@POST
	@Path("/{sourceType}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "Add new account", description = "Create a new account of a given source type", parameters = {
			@Parameter(name = "sourceType", // Parameter name
					in = ParameterIn.QUERY, // Location of the parameter (query string)
					required = true, // Whether the parameter is required
					description = "Type of the account to add", // Description of the parameter
					schema = @Schema(type = "string", allowableValues = { "repository", "source", "service", "checksum", "fileset", "notification", "policy" }) // Schema for the parameter type
			) },
			requestBody = @RequestBody(required = true, description = "Account details", // Description of the request body
					content = @Content(schema = @Schema(implementation = PluginAccount.class)) // Schema for the request body type
			), responses = {
					@ApiResponse(responseCode = "200", description = "Account added successfully", content = @Content(schema = @Schema(implementation = PluginAccount.class))),
					@ApiResponse(responseCode = "400", description = "Bad request", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))),
					@ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class))) })
	public Response addAccount(@Context HttpServletRequest request, @PathParam("sourceType") String sourceType, PluginAccount account) {
		// The body must not be null, since getType is called on it before anything else; an empty
		// or missing type is normalised to "plugin".
		if (StringUtil.isEmpty(account.getType())) {
			account.setType("plugin");
		}
		// The path value is converted once here and reused both for the plugin-key lookup below
		// and for the save call.
		sourceType = PluginManagerHelper.convertAccountTypeToPluginKey(sourceType);
		// A plugin key is filled in only when the client sent none; a client-supplied key, even
		// one that disagrees with the path, is kept. Note that getPluginKeyByType receives the
		// already converted value, not the raw path segment.
		if (account.getPluginKey() == null) {
			account.setPluginKey(PluginManagerHelper.getPluginKeyByType(sourceType));
		}
		// The service receives the converted type together with the account after both defaults
		// have been applied.
		return new AccountsViewService().saveAccount(request, sourceType, account);
	}

	/**
	 * Dedicated route for repository accounts; it behaves like getAccounts with sourceType
	 * "repository" but takes no filterType parameter at all.
	 */
	@GET
    @Path("/repository")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositoryAccounts(@Context HttpServletRequest request,
                                          @QueryParam("viewType") String viewType,
                                          @QueryParam("selectorType") String selectorType,
                                          @QueryParam("selectedId") String selectedId) {
        // The filter is derived from the fixed string "repository" on every call, so it matches
        // whatever getAccounts would compute for that path.
        return new AccountsViewService().buildAccountsView(
                request, viewType,
                PluginManagerHelper.convertAccountTypeToPluginKey("repository"),
                selectorType, selectedId);
    }
}
