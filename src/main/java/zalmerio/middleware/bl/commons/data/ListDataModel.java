/*
 * The model of a list view: its items, the action group shown with them, the selected ids and
 * the permission roles.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

public class ListDataModel
{
	private List<Object> list;
	private ActionGroup actionGroup;
	private Set<String> selectedIds;
	private Map<String, PermissionRole[]> roles;

	public List<Object> getList()
	{
		return list;
	}

	public void setList(List<Object> list)
	{
		this.list = list;
	}

	public ActionGroup getActionGroup()
	{
		return actionGroup;
	}

	public void setActionGroup(ActionGroup actionGroup)
	{
		this.actionGroup = actionGroup;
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
