/*
 * Serves the admin file-browse endpoints for adding data. It either browses a directory tree for
 * an account or verifies a single path, and only callers holding the "addLog" permission are meant
 * to reach it. Each handler builds its executer and fills it from the query parameters. It then
 * wraps the servlet request into a BERequest via createRequest, with a label and permission list,
 * and hands both to proccessRequest from ZalmeRioRestResource, which produces the Response. The POST
 * verify route delegates to the GET one, so both verbs behave identically.
 */
package zalmerio.middleware.rest.resources.administration.adddata;

import jakarta.servlet.http.HttpServletRequest;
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

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.addata.executers.DataFileBrowseViewExecuter;
import zalmerio.middleware.bl.manager.addata.executers.VerifyFileBrowseViewExecuter;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseParams;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("admin/data/file-browse")
public class DataFilesBrowseResource extends ZalmeRioRestResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBrowseFileTree(@Context HttpServletRequest request,
                                      @QueryParam("accountId") String accountId,
                                      @QueryParam("dirPath") String dirPath,
                                      @QueryParam("selectedLogName") String selectedLogName,
                                      @QueryParam("selectedId") String selectedId,
                                      @QueryParam("viewType")String viewType) {

        // A missing or empty viewType falls back to SlidingTree, so ViewRepresentationFactory
        // always receives a name; a request with "?viewType=" therefore gets the SlidingTree
        // representation.
        if(viewType == null || viewType.length() == 0) {
            viewType = ViewType.SlidingTree.toString();
        }
        DataFileBrowseViewExecuter executer = new DataFileBrowseViewExecuter();
        // dirPath becomes the base directory and accountId is set beside it, both passed through
        // unchecked, so either may be null here.
        FileBrowseParams params = new FileBrowseParams();
        params.setAccountId(accountId);
        params.setBaseDir(dirPath);
        executer.setFileBrowseParams(params);
        executer.setSelectedId(selectedId);
        executer.setSelectedLogName(selectedLogName);
        // The view builder decides how the executer's result is represented, which is why it must
        // be chosen from viewType before processing.
        executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest("AddDataFileBrowse")));
        List<String> permissions = new ArrayList<>();
        permissions.add("addLog");
        // The "addLog" permission list travels with the request into createRequest; this handler
        // itself performs no permission check.
        BERequest req = createRequest(request, "file-browse", permissions);
        return proccessRequest(executer, req);
    }

    @GET
    @Path("/verify")
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyBrowseFile(@Context HttpServletRequest request,
                                      @QueryParam("accountId") String accountId,
                                      @QueryParam("path") String path) {

        // The path is passed unchanged for verification against the given account.
        VerifyFileBrowseViewExecuter executer = new VerifyFileBrowseViewExecuter();
        executer.setAccountId(accountId);
        executer.setPath(path);
        List<String> permissions = new ArrayList<>();
        permissions.add("addLog");
        BERequest req = createRequest(request, "file-browse-verify", permissions);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("/verify")
    @Produces(MediaType.APPLICATION_JSON)
    public Response verifyBrowseFilePost(@Context HttpServletRequest request,
                                     @QueryParam("accountId") String accountId,
                                     @QueryParam("path") String path) {

        // Reads its inputs from the query string, not the body, so a POST behaves exactly like the
        // GET.
        return verifyBrowseFile(request, accountId, path);
    }
}
