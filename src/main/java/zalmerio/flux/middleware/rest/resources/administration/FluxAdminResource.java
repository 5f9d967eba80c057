/*
 * Serves Flux administration endpoints under flux-admin, and the class-level @Secured applies that
 * filter to every route. Every handler follows the same sequence: build a back-end executer,
 * configure it with the request data or view builder, list the permission names the action needs,
 * wrap everything in a BERequest via createRequest, and return what proccessRequest produces.
 * Executers are created per call, so nothing is shared between requests.
 */
package zalmerio.flux.middleware.rest.resources.administration;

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

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.flux.middleware.administration.executers.CreateDataSyncTaskBEExecuter;
import zalmerio.flux.middleware.administration.executers.RunFluxTaskBEExecuter;
import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.data.PlainModelFileAdapter;
import zalmerio.middleware.bl.commons.executers.SimpleListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertsActionBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * 
 * Resource for the Flux administration services
 *
 */
@Secured
@Path("flux-admin")
public class FluxAdminResource extends ZalmeRioRestResource {

	/**
	 * Location of the JSON file from which getTriggers builds its list, resolved under
	 * Configuration.ZALMERIO_ROOT_PATH.
	 */
	public final static String PATH_TO_TRIGGER = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/triggers/triggersList.json";

	@GET
	@Path("/triggers")
	@Produces(MediaType.APPLICATION_JSON)
	/**
	 * This method is used to return the list of triggers as views.
	 * @param request
	 * @param viewType
	 * @return triggers view
	 */
	public Response getTriggers(@Context HttpServletRequest request, @QueryParam("viewType") String viewType) {
		// The trigger list is read from the file at PATH_TO_TRIGGER through a plain model file
		// adapter rather than from any live task state.
		PlainModelFileAdapter fileAdapter = new PlainModelFileAdapter();
		SimpleListViewBEExecuter executer = new SimpleListViewBEExecuter(fileAdapter, PATH_TO_TRIGGER);
		// getViewRepresentation picks the view builder from the client's viewType for the
		// "triggers" view; it must be set before proccessRequest runs the executer.
		executer.setViewBuilder(getViewRepresentation(viewType, "triggers"));

		List<String> permissions = new ArrayList<String>();
		// Read-only listing, so only "viewTask" is attached to the request.
		permissions.add("viewTask");

		BERequest req = createRequest(request, "getTriggers", permissions);
		// createRequest ties the servlet request to the operation name and permission list; the
		// executer runs only through proccessRequest.
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/alerts")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAlertsActions(@Context HttpServletRequest request, @QueryParam("viewType") String viewType) {
		AlertsActionBEExecuter executer = new AlertsActionBEExecuter();
		// The same "triggers" view name is used here, so alert actions are rendered with the
		// trigger view builder.
		executer.setViewBuilder(getViewRepresentation(viewType, "triggers"));

		List<String> permissions = new ArrayList<>();
		permissions.add("viewTask");

		BERequest req = createRequest(request, "getAlertsActions", permissions);
		return proccessRequest(executer, req);

	}

	@POST
	@Path("/run-task")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	/**
	 * This method is used to run a task
	 * @param request
	 * @param task
	 * @return run result
	 */
	public Response runFluxTask(@Context HttpServletRequest request, SyncLogsTask task) {
		RunFluxTaskBEExecuter executer = new RunFluxTaskBEExecuter();
		// The SyncLogsTask deserialized from the JSON body is handed to the executer as is; this
		// method does no validation of its own.
		executer.setTask(task);
		List<String> permissions = new ArrayList<>();
		permissions.add("viewTask");
		// Running a task passes both "viewTask" and "executeTask" to createRequest.
		permissions.add("executeTask");
		BERequest req = createRequest(request, "runFluxTask", permissions);
		return proccessRequest(executer, req);

	}

	@POST
	@Path("/task")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addFluxTask(@Context HttpServletRequest request, DataSyncTaskResult task) {
		CreateDataSyncTaskBEExecuter executer = new CreateDataSyncTaskBEExecuter();
		// The posted DataSyncTaskResult is given to the executer unchanged, and the request is
		// built with its own operation name and the same permissions as runFluxTask.
		executer.setDataSyncTaskResult(task);

		List<String> permissions = new ArrayList<>();
		permissions.add("viewTask");
		permissions.add("executeTask");
		BERequest req = createRequest(request, "addFluxTask", permissions);
		return proccessRequest(executer, req);
	}

}
