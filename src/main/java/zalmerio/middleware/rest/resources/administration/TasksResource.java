/*
 * Serves the secured "tasks" endpoints: listing tasks in a chosen view, loading and saving a task
 * form, and returning the e-mail address and SNMP variable lists. Each handler builds a back-end
 * executer from the task or alert executers and, where a view is needed, attaches a view builder
 * from getViewRepresentation under the "taskAppTag" model name. It then passes the executer, with
 * a BERequest from the inherited createRequest, to proccessRequest. Permissions are named per
 * route, mostly "tasks" together with "metadata" or "addVerify". The apptag route reuses the plain
 * listing by turning its path id into a selector.
 */
package zalmerio.middleware.rest.resources.administration;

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

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.SelectedIdsWrapper;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.administration.Tasks.executers.TaskHelperViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormSaveBEExeucter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.GetSNMPVarsBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.MailAddressesBEExecuter;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("tasks")
public class TasksResource extends ZalmeRioRestResource 
{
	
	/**
	 * Model name handed to getViewRepresentation for every view built here, including the "list"
	 * views of the e-mail and SNMP routes.
	 */
	private static final String CONF_MODEL_NAME					= "taskAppTag";
	
	/**
	 * Lists tasks. A null viewType becomes "table", but an empty string is kept. Auditing is
	 * turned off for this read, and the label embeds the view type, e.g. "tasksByView-table".
	 * Requires "tasks" and "metadata".
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public  Response getAllTasks(@Context HttpServletRequest request, @QueryParam("viewType") String viewType, 
											@QueryParam("filterType") String filterType, 
											@QueryParam("selectorType") String selectorType) 
	{
		if(viewType == null) viewType = "table";
		TaskHelperViewBEExecuter executer = new TaskHelperViewBEExecuter();
		executer.setViewBuilder(this.getViewRepresentation(viewType, TasksResource.CONF_MODEL_NAME));
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		executer.setAuditEvent(false);
		List<String> permissions = new ArrayList<String>();
		permissions.add("tasks");
		permissions.add("metadata");
		BERequest req = this.createRequest(request, "tasksByView-" + viewType, permissions);
		
		return this.proccessRequest(executer, req);
	}
	
	/**
	 * POST twin of getAllTasks. Its JSON body is a SelectedIdsWrapper handed to the executer,
	 * while the defaults, permissions and label are the same as the GET route's, so both requests
	 * are named alike.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public  Response fetchAllTasksWithSelectedIds(@Context HttpServletRequest request, @QueryParam("viewType") String viewType, 
											@QueryParam("filterType") String filterType, 
											@QueryParam("selectorType") String selectorType, SelectedIdsWrapper selectedIdsWrapper) 
	{
		if(viewType == null) viewType = "table";
		TaskHelperViewBEExecuter executer = new TaskHelperViewBEExecuter();
		executer.setViewBuilder(this.getViewRepresentation(viewType, TasksResource.CONF_MODEL_NAME));
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		executer.setAuditEvent(false);
		executer.setSelectedIdsWrapper(selectedIdsWrapper);
		List<String> permissions = new ArrayList<String>();
		permissions.add("tasks");
		permissions.add("metadata");
		BERequest req = this.createRequest(request, "tasksByView-" + viewType, permissions);
		
		return this.proccessRequest(executer, req);
	}
	
	/**
	 * Builds the task form for a type, passing transformerId to the form executer. With a
	 * non-empty taskId, an AlertBEExecuter is attached as the data executer to load that task;
	 * otherwise the form is built without one. No permission list is given to createRequest here.
	 */
	@GET
	@Path("form")
	@Produces(MediaType.APPLICATION_JSON)
	public  Response getTaskForm(@Context HttpServletRequest request, @QueryParam("type") String type,
													@QueryParam("taskId") String taskId, @QueryParam("transformerId") String transformerId) 
	{
		AlertFormBEExecuter executer = new AlertFormBEExecuter();
		executer.setType(type);
		executer.setTransformerId(transformerId);
		if(taskId != null && taskId.length() > 0)
		{
			AlertBEExecuter exe = new AlertBEExecuter();
			exe.setTaskId(taskId);
			executer.setDataExecuter(exe);
		}
		BERequest req = this.createRequest(request, "get Task (type: " + type+"form", 
				null);
		
		return this.proccessRequest(executer, req);
	}
	
	/**
	 * Saves a task form. The type goes both to the constructor and to setType. The taskId,
	 * shouldSaveAlert and transformerId also go to the executer, and the label becomes
	 * "saveTaskform-" plus the type. Requires "addVerify" and "tasks".
	 */
	@POST
	@Path("form")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response addTaskForm(@Context HttpServletRequest request, @QueryParam("type") String type,
													@QueryParam("taskId") String taskId,
													@QueryParam("shouldSaveAlert") boolean shouldSaveAlert,
													@QueryParam("viewType") String viewType,
													MapValues mapValues,
													@QueryParam("transformerId") String transformerId) 
	{
		AlertFormSaveBEExeucter executer = new AlertFormSaveBEExeucter(type);
		// Unlike getAllTasks, an empty viewType is also replaced by "table" here before the view
		// builder is looked up.
		if (viewType == null || viewType.length() == 0)
		{
			viewType = "table";
		}
		// The JSON body must be present, because its values are read before any other executer
		// setting.
		if (mapValues == null)
			return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON)
					.entity(new zalmerio.middleware.common.ZalmeRioResponse(400, "The form values (JSON body) are missing")).build();
		executer.setValues(mapValues.getValues());
		executer.setType(type);
		executer.setTaskId(taskId);
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		executer.setShouldSaveAlert(shouldSaveAlert);
		executer.setTransformerId(transformerId);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addVerify");
		permissions.add("tasks");
		BERequest req = this.createRequest(request, "saveTaskform-"
				+ type, permissions);
		return this.proccessRequest(executer, req);
	}
	
	
	 /**
	  * Returns e-mail addresses through MailAddressesBEExecuter, rendered with a fixed "list"
	  * view; needs "tasks" and "addVerify".
	  */
	 @GET
     @Path("emails")
     @Produces(MediaType.APPLICATION_JSON)
	 public Response getEmails(@Context HttpServletRequest request)
	 {
		 MailAddressesBEExecuter executer = new MailAddressesBEExecuter();
		 executer.setViewBuilder(getViewRepresentation("list", CONF_MODEL_NAME));
		 List<String> permissions = new ArrayList<String>();
		 permissions.add("tasks");
		 permissions.add("addVerify");
		 BERequest req = this.createRequest(request, "allEmailAddresses",
					permissions);
		 return this.proccessRequest(executer, req);
	 }
	 
	 /**
	  * Returns the SNMP trap variables through GetSNMPVarsBEExecuter, also with a fixed "list"
	  * view and the same two permissions as the e-mail route.
	  */
	 @GET
	 @Path("snmp-variables")
	 @Produces(value={MediaType.APPLICATION_JSON})
	 public Response getAllSNMPTrapVariables(@Context HttpServletRequest request) 
	 {
		 GetSNMPVarsBEExecuter executer = new GetSNMPVarsBEExecuter();
		 executer.setViewBuilder(getViewRepresentation("list", CONF_MODEL_NAME));
		 List<String> permissions = new ArrayList<String>();
		 permissions.add("tasks");
		 permissions.add("addVerify");
		 BERequest req = this.createRequest(request, "Get all snmp variables",
					permissions);
		 return this.proccessRequest(executer, req);
	 }
	
	 /**
	  * Tasks of one apptag: delegates to getAllTasks with a selector built from the path, so
	  * apptagId "42" becomes the selector "apptag-42". viewType and filterType pass through, so
	  * the "table" default and the request label come from getAllTasks.
	  */
	 @GET
		@Path("/apptag/{apptagId}")
		@Produces(MediaType.APPLICATION_JSON)
		public  Response getTasksByApptag(@Context HttpServletRequest request, @QueryParam("viewType") String viewType, 
												@QueryParam("filterType") String filterType, 
												@QueryParam("selectorType") String selectorType,
												@PathParam("apptagId") String apptagId) 
		{
			return this.getAllTasks(request, viewType, filterType, "apptag-" + apptagId);
		}
}
