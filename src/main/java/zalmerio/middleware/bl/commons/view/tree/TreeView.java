/*
 * A tree view: the top nodes, the selected ids and the actions of the items.
 */
package zalmerio.middleware.bl.commons.view.tree;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Set;

import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/**
 * A tree view as sent to the UI: the view type name, the model name, the top nodes with their
 * children, the selected ids and the item actions. NON_NULL leaves out any field still null, such
 * as selectedIds when the model gave none.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreeView implements ZalmerioView
{
	private String viewType;
	private String name;
	/**
	 * Only the top level is listed here; deeper levels hang under each node's own child list.
	 */
	private List<TreeNodeDataModel> nodes;
	private Set<String> selectedIds;
	/**
	 * Null when the view configuration has none, and then omitted from the JSON.
	 */
	private List<Action> itemActionResponses;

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

	public List<TreeNodeDataModel> getNodes()
	{
		return nodes;
	}

	public void setNodes(List<TreeNodeDataModel> nodes)
	{
		this.nodes = nodes;
	}

	public Set<String> getSelectedIds()
	{
		return selectedIds;
	}

	public void setSelectedIds(Set<String> selectedIds)
	{
		this.selectedIds = selectedIds;
	}

	public List<Action> getItemActionResponses()
	{
		return itemActionResponses;
	}

	public void setItemActionResponses(List<Action> itemActionResponses)
	{
		this.itemActionResponses = itemActionResponses;
	}
}
