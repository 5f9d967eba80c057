/*
 * Builds a TreeView: the nodes of a tree model, or one node per item of a ListDataModel or a list.
 */
package zalmerio.middleware.bl.commons.view.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.view.ViewConfiguration;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;

/**
 * Builds a TreeView from a model. A TreeDataModel gives its top nodes, and each item of a
 * ListDataModel or a collection becomes a childless node holding it. Only the item actions are
 * taken from the view configuration.
 */
public class TreeViewRepresentation implements ViewRepresentation
{
	private final ViewType viewType;
	private final String name;

	public TreeViewRepresentation(ViewType viewType, String name)
	{
		this.viewType = viewType;
		this.name = name;
	}

	@Override
	public ViewType getViewType()
	{
		return viewType;
	}

	@Override
	public Object buildView(Object model) throws Exception
	{
		TreeView view = new TreeView();
		view.setViewType(viewType.name());
		view.setName(name);
		// Unlike the table view, a missing item action list stays null here and is dropped from
		// the JSON.
		view.setItemActionResponses(ViewConfiguration.load(name, viewType.name()).getItemActionResponses());
		List<TreeNodeDataModel> nodes = new ArrayList<TreeNodeDataModel>();
		if (model instanceof TreeDataModel)
		{
			// addAll throws on a null node list; the model's node objects themselves are added, so
			// changes to them show in the view.
			nodes.addAll(((TreeDataModel) model).getNodes());
		}
		else
		{
			Collection<?> items = null;
			if (model instanceof ListDataModel)
			{
				items = ((ListDataModel) model).getList();
				view.setSelectedIds(((ListDataModel) model).getSelectedIds());
			}
			else if (model instanceof Collection)
			{
				items = (Collection<?>) model;
			}
			// Any other model, a null model, or a ListDataModel with a null list gives an empty
			// node list.
			if (items != null)
			{
				for (Object item : items)
				{
					TreeNodeDataModel node = new TreeNodeDataModel();
					node.setData(item);
					nodes.add(node);
				}
			}
		}
		view.setNodes(nodes);
		return view;
	}
}
