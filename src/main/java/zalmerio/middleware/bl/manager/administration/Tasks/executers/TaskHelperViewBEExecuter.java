/*
 * Lists tasks for the current user, optionally narrowed by a filter type, and flags the tasks
 * whose ids arrive in a selection wrapper so the list can show them as selected. The list is built
 * by TasksHelper and converted by the inherited convert method. The helper's roles are then passed
 * on through setRoles.
 */
package zalmerio.middleware.bl.manager.administration.Tasks.executers;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.middleware.bl.commons.SelectedIdsWrapper;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Tasks.TasksHelper;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;

public class TaskHelperViewBEExecuter extends ListViewBEExecuter
{
	/**
	 * Passed unchanged to TasksHelper.buildModel and stays null until setFilterType is called.
	 */
	private String filterType = null;
	protected SelectedIdsWrapper selectedIdsWrapper;

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("View tasks", AuditActionType.VIEW, AuditActionContext.TASKS);
	}

	@Override
	protected List<Object> getListModel() throws Exception
	{

		TasksHelper helper = new TasksHelper();
		List<TaskModel> list = helper.buildModel(getUserContext(), filterType);
		List<Object> convert = convert(list, new Object());
		// mark selected tasks
		if (selectedIdsWrapper != null && selectedIdsWrapper.getIds() != null)
		{
			// Ids go into a set, so each task check is a hash lookup and duplicate ids collapse.
			// Only converted entries that are TaskModel instances are marked; other entries are
			// skipped. This code never sets selected back to false.
			Set<String> selectedIds = selectedIdsWrapper.getIds().stream().map(SelectedIdsWrapper.IdItem::getId).collect(Collectors.toSet());
			convert.stream().filter(TaskModel.class::isInstance).map(TaskModel.class::cast)
					.filter(task -> selectedIds.contains(task.getId())).forEach(task -> task.setSelected(true));
		}
		// Roles are read from the same helper instance that built the model.
		setRoles(helper.getRoles());
		
		return convert;
	}

	/** App tags select tasks as the metadata objects of type "Task". */
	@Override
	protected String getObjectType()
	{
		return "Task";
	}

	public void setFilterType(String filterType)
	{
		this.filterType = filterType;
	}
	
	public void setSelectedIdsWrapper(SelectedIdsWrapper selectedIdsWrapper)
	{
		this.selectedIdsWrapper = selectedIdsWrapper;
	}
}
