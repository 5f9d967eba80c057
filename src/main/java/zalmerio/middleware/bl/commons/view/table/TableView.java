/*
 * A table (or list) view: the rows, the selected row ids, the columns and the actions of the
 * table and of its rows.
 */
package zalmerio.middleware.bl.commons.view.table;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

/**
 * A table or list view as the UI receives it: the rows, the selected row ids, the columns, the
 * actions of the table and of its rows, an action group and roles. It is filled through its
 * setters only. NON_NULL inclusion drops from the JSON any field left null, so a view built from a
 * plain collection carries no action group, selection or roles.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableView implements ZalmerioView
{
	/**
	 * The name of a ViewType constant, such as "Table" or "List".
	 */
	private String viewType;
	/**
	 * The model name whose view configuration gave the columns and actions.
	 */
	private String name;
	/**
	 * Column definitions kept as the untyped objects read from the view configuration file.
	 */
	private List<Object> columns;
	private Action[] tableActionResponses;
	private List<Action> itemActionResponses;
	private ActionGroup actionGroup;
	/**
	 * Each entry is one row object exactly as the model gave it, with no conversion.
	 */
	private List<Object> data;
	private Set<String> selectedIds;
	private Map<String, PermissionRole[]> roles;

	public String getViewType()
	{
		return viewType;
	}

	public void setViewType(String viewType)
	{
		this.viewType = viewType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<Object> getColumns()
	{
		return columns;
	}

	public void setColumns(List<Object> columns)
	{
		this.columns = columns;
	}

	public Action[] getTableActionResponses()
	{
		return tableActionResponses;
	}

	public void setTableActionResponses(Action[] tableActionResponses)
	{
		this.tableActionResponses = tableActionResponses;
	}

	public List<Action> getItemActionResponses()
	{
		return itemActionResponses;
	}

	public void setItemActionResponses(List<Action> itemActionResponses)
	{
		this.itemActionResponses = itemActionResponses;
	}

	public ActionGroup getActionGroup()
	{
		return actionGroup;
	}

	public void setActionGroup(ActionGroup actionGroup)
	{
		this.actionGroup = actionGroup;
	}

	public List<Object> getData()
	{
		return data;
	}

	public void setData(List<Object> data)
	{
		this.data = data;
	}

	public Set<String> getSelectedIds()
	{
		return selectedIds;
	}

	public void setSelectedIds(Set<String> selectedIds)
	{
		this.selectedIds = selectedIds;
	}

	public Map<String, PermissionRole[]> getRoles()
	{
		return roles;
	}

	public void setRoles(Map<String, PermissionRole[]> roles)
	{
		this.roles = roles;
	}
}
