/*
 * Serves the secured admin/file-browse endpoints, which return a tree of files or directories for
 * an account starting at a given directory. Each handler fills a FileBrowseParams with accountId
 * and dirPath and gives it to a new FileBrowseViewExecuter, together with the selected id and a
 * view builder from ViewRepresentationFactory. It then runs the executer through the inherited
 * createRequest and proccessRequest. The routes differ only in the flags they set (editable,
 * directory-only, filter settings), the init-request name ("FileBrowse" or "DirectoryBrowse") and
 * the permission named in the request. A missing or empty viewType defaults to
 * ViewType.SlidingTree in every route.
 */
package zalmerio.middleware.rest.resources.administration;

import com.fasterxml.jackson.databind.JsonNode;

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
import java.util.Collections;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseParams;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseViewExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("admin/file-browse")
public class FilesBrowseResource extends ZalmeRioRestResource 
{
	
	/**
	 * Read-only file tree; the request names the "addLog" permission and the label "file-browse".
	 */
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getBrowseFileTree(@Context HttpServletRequest request, 
			@QueryParam("accountId") String accountId,@QueryParam("dirPath") String dirPath, 
			@QueryParam("selectedId") String selectedId, @QueryParam("viewType") String viewType) 
	{
		return getBrowseFileTree0(request, accountId, dirPath, selectedId, viewType, false, Collections.singletonList("addLog"));
	}
	
	/**
	 * Same tree with editing enabled. The request names "general" instead of "addLog" and is
	 * labelled "file-browse editable".
	 */
	@GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/editable")
	public Response getEditableBrowseFileTree(@Context HttpServletRequest request, 
			@QueryParam("accountId") String accountId,@QueryParam("dirPath") String dirPath, 
			@QueryParam("selectedId") String selectedId, @QueryParam("viewType") String viewType) 
	{
		return getBrowseFileTree0(request, accountId, dirPath, selectedId, viewType, true, Collections.singletonList("general"));
	}
	
	/**
	 * Shared body of the two plain tree routes. isEditable drives both the executer flag and the
	 * label suffix. permissions is passed through untouched, and both callers hand it an immutable
	 * singleton list.
	 */
	private Response getBrowseFileTree0(HttpServletRequest request, 
			String accountId,String dirPath, 
			String selectedId, String viewType, boolean isEditable, List<String> permissions) 
	{
		// Null or empty falls back to the enum constant's toString, without lowercasing.
		if(viewType == null || viewType.length() == 0) {viewType = ViewType.SlidingTree.toString();}

		FileBrowseViewExecuter executer = new FileBrowseViewExecuter();

		FileBrowseParams params = new FileBrowseParams();
		params.setAccountId(accountId);
		params.setBaseDir(dirPath);
		executer.setFileBrowseParams(params);
		executer.setSelectedId(selectedId);
		executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest("FileBrowse")));
		executer.setEditable(isEditable);
		BERequest req = this.createRequest(request, "file-browse" + (isEditable ? " editable": ""), permissions);
		
		return this.proccessRequest(executer, req);
	}
		
	/**
	 * Directory-only tree: directoryOnly is set and the view builder is initialised with
	 * "DirectoryBrowse" rather than "FileBrowse". Editable is never set here, and the permission
	 * is "addLog", as for the read-only tree.
	 */
	@GET
	@Path("/directory-only")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getBrowseDirectoryTree(@Context HttpServletRequest request, 
			@QueryParam("accountId") String accountId,@QueryParam("dirPath") String dirPath, 
			@QueryParam("selectedId") String selectedId, @QueryParam("viewType") String viewType) 
	{
		if(viewType == null || viewType.length() == 0) {viewType = ViewType.SlidingTree.toString();}

		FileBrowseViewExecuter executer = new FileBrowseViewExecuter();

		FileBrowseParams params = new FileBrowseParams();
		params.setAccountId(accountId);
		params.setBaseDir(dirPath);
		executer.setFileBrowseParams(params);
		executer.setSelectedId(selectedId);
		executer.setDirectoryOnly(true);
		executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest("DirectoryBrowse")));
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = this.createRequest(request, "directory-browse", permissions);
		
		return this.proccessRequest(executer, req);
	}
	
	/**
	 * POST variant of the editable tree. Its JSON body is the file filter configuration, and it
	 * also carries a transformerId. The label and the "general" permission match the editable GET
	 * route, so the two requests share a name.
	 */
	@POST
	@Path("/filtered")
	public Response getBrowseFileTreeAfterFilter(@Context HttpServletRequest request, @QueryParam("accountId") String accountId,
			@QueryParam("dirPath") String dirPath, @QueryParam("selectedId") String selectedId,
			@QueryParam("viewType") String viewType, @QueryParam("transformerId") String transformerId,
			JsonNode fileFilterConfig)
	{
		
		if(viewType == null || viewType.length() == 0) {viewType = ViewType.SlidingTree.toString();}

		FileBrowseViewExecuter executer = new FileBrowseViewExecuter();
		
		FileBrowseParams params = new FileBrowseParams();
		params.setAccountId(accountId);
		params.setBaseDir(dirPath);
		executer.setFileBrowseParams(params);
		executer.setSelectedId(selectedId);
		executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(viewType, new ViewRepresentationInitRequest("FileBrowse")));
		executer.setEditable(true);
		executer.setTransformerId(transformerId);
		executer.setFileFilterConfig(fileFilterConfig);
		BERequest req = this.createRequest(request, "file-browse editable", Collections.singletonList("general"));
		
		return this.proccessRequest(executer, req);
	}
	
}
