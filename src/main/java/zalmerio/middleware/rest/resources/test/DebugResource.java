/*
 * Debug endpoints under "debug" that reload runtime configuration, run test queries and apply JSON
 * transformations. Every handler follows one pattern: build an executer, set its inputs, call
 * createRequest with a label and the "general" permission, then return proccessRequest. Two
 * handlers differ. reloadMarketplaceApps defines its executer inline, and transformAccountJson
 * resolves an account and serialises it before building its executer. The GET and POST forms of
 * debug-incoming-rest both funnel into debugIncomingRest, so the executer runs the same way
 * whether or not a body arrives.
 */
package zalmerio.middleware.rest.resources.test;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.test.IncomingRestBEExecuter;
import zalmerio.middleware.bl.test.InitAllGadgetsBEExecuter;
import zalmerio.middleware.bl.test.InvokeFuncBEExecuter;
import zalmerio.middleware.bl.test.JsonTransformationResourceBEExecuter;
import zalmerio.middleware.bl.test.MemoryCacheQueryBeExecuter;
import zalmerio.middleware.bl.test.ReloadDataConsumersConfBEExecuter;
import zalmerio.middleware.bl.test.ReloadJSScriptsBEExecuter;
import zalmerio.middleware.bl.test.ReloadPluginManagerBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("debug")
public class DebugResource extends ZalmeRioRestResource {

    @GET
    @Path("reload-js-scripts")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reloadJSScripts(@Context HttpServletRequest request) {

        ReloadJSScriptsBEExecuter executer = new ReloadJSScriptsBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "reload JS scripts", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("invoke-func")
    @Produces(MediaType.APPLICATION_JSON)
    public Response invokeFunc(@Context HttpServletRequest request) {

        InvokeFuncBEExecuter executer = new InvokeFuncBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "invoke func", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("init-all-gadgets")
    @Produces(MediaType.APPLICATION_JSON)
    public Response initAllGadgets(@Context HttpServletRequest request) {

        InitAllGadgetsBEExecuter executer = new InitAllGadgetsBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "init all gadgets", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("test-cache-query")
    @Produces(MediaType.APPLICATION_JSON)
    public Response testCacheQuery(@Context HttpServletRequest request,
                                   @QueryParam("searchQuery") String searchQuery) {

        MemoryCacheQueryBeExecuter executer = new MemoryCacheQueryBeExecuter();
        // The search query is passed through unchanged, so it may be null when the parameter is
        // absent.
        executer.setSearchQuery(searchQuery);

        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest beRequest = createRequest(request, "Test", permissions);

        return proccessRequest(executer, beRequest);
    }

    @GET
    @Path("reload-data-consumer-conf")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reloadGraphStyles(@Context HttpServletRequest request,
                                      @QueryParam("includeStyles") boolean includeStyles) {

        // An absent includeStyles parameter binds to false for a primitive boolean, so styles are
        // reloaded only when asked for explicitly.
        ReloadDataConsumersConfBEExecuter executer = new ReloadDataConsumersConfBEExecuter(includeStyles);
        // The label records whether styles were included: includeStyles=true yields "reload data
        // consumers conf and styles", false yields "reload data consumers conf".
        String restName = "reload data consumers conf" + (includeStyles ? " and styles" : "");

        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest beRequest = createRequest(request, restName, permissions);

        return proccessRequest(executer, beRequest);
    }


    @GET
    @Path("debug-incoming-rest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDebugIncomingRest(@Context HttpServletRequest request) {
        // A GET carries no body, so null is passed as the object and the executer receives nothing
        // to inspect.
        return debugIncomingRest(request, null);
    }

    @POST
    @Path("debug-incoming-rest")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postDebugIncomingRest(@Context HttpServletRequest request, Object object) {
        return debugIncomingRest(request, object);
    }

    /**
     * Carries no HTTP method annotation, so it is not an endpoint itself. Both handlers pass it
     * the servlet request they received along with the body, or null for the GET.
     */
    public Response debugIncomingRest(@Context HttpServletRequest request, Object object) {

        IncomingRestBEExecuter executer = new IncomingRestBEExecuter(object);
        String restName = "debugIncomingRest";

        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest beRequest = createRequest(request, restName, permissions);

        return proccessRequest(executer, beRequest);
    }

    @GET
    @Path("reload-plugin-manager")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reloadPluginManager(@Context HttpServletRequest request) {

        ReloadPluginManagerBEExecuter executer = new ReloadPluginManagerBEExecuter();
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "reload plugin manager", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("reload-marketplace-apps")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reloadMarketplaceApps(@Context HttpServletRequest request) {


        // Defining the executer inline lets the reload run inside proccessRequest, with the same
        // request and permission handling as the other endpoints; it returns null after the work
        // is done.
        BEExecuter executor = new BEExecuter() {
            @Override
            protected Object executeProcess() throws Exception {

                // Re-initialises the shared AppsManager instance in place, so the reload affects
                // every later user of getInstance.
                AppsManager appsManager = AppsManager.getInstance();
                appsManager.init();
                return null;
            }
        };

        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "reload-marketplace-apps", permissions);

        return proccessRequest(executor, req);
    }


    @POST
    @Path("json-transform")
    @Produces(MediaType.APPLICATION_JSON)
    public Response transformJson(@Context HttpServletRequest request,
                                  @QueryParam("transformerId") String transformerId,
                                  JsonNode node) {

        JsonTransformationResourceBEExecuter executer = new JsonTransformationResourceBEExecuter();
        // The body arrives already parsed by the JSON provider as a JsonNode and is handed over as
        // the node to transform, together with the transformer id.
        executer.setNode(node);
        executer.setTransformerId(transformerId);
        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "json transform", permissions);

        return proccessRequest(executer, req);
    }

    @GET
    @Path("transform-account-json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response transformAccountJson(@Context HttpServletRequest request,
                                         @QueryParam("transformerId") String transformerId,
                                         @QueryParam("accountId") String accountId,
                                         @QueryParam("accountName") String accountName) {


        // Lookup is by id first. The name is tried only when the id is absent or matches no
        // account, and only if the name is non-empty. For example, an unknown accountId with
        // accountName "x" falls through to getAccountByName("x").
        Account account = accountId == null ? null : AddressBook.getInstance().getAccountById(accountId);
        if (account == null && StringUtil.isNotEmpty(accountName)) {
            account = AddressBook.getInstance().getAccountByName(accountName);
        }

        String stringify = null;
        // For a PluginAccount only its user data is serialised. Any other account, or the null
        // left when neither lookup succeeded, is passed whole to JSONUtil.stringify.
        if (account instanceof PluginAccount) {
            stringify = JSONUtil.stringify(((PluginAccount) account).getUserData());
        } else {
            stringify = JSONUtil.stringify(account);
        }
        JsonTransformationResourceBEExecuter executer = new JsonTransformationResourceBEExecuter();
        executer.setTransformerId(transformerId);
        // The serialised string is parsed back into a JsonNode, so the executer receives the same
        // input type as the json-transform POST endpoint.
        executer.setNode(JSONUtil.objectifyToJsonNode(stringify));

        List<String> permissions = new ArrayList<>();
        permissions.add("general");
        BERequest req = createRequest(request, "transform account json", permissions);

        return proccessRequest(executer, req);
    }

}
