/*
 * Builds a TableView: the rows are the items of a ListDataModel or a list, or the items of the
 * nodes of a tree model; a single object is one row.
 */
package zalmerio.middleware.bl.commons.view.table;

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
 * Builds a TableView for a model, taking the columns and actions from the view configuration of
 * its name and view type, read anew on every build. Rows come from a ListDataModel's list (along
 * with its action group, selection and roles), from a collection as it is, or from a TreeDataModel
 * flattened depth first. Any other non-null object becomes a single row, and a null model gives no
 * rows.
 */
public class TableViewRepresentation implements ViewRepresentation
{
	private final ViewType viewType;
	private final String name;

	public TableViewRepresentation(ViewType viewType, String name)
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
		// A missing file or view type gives an empty configuration, which is why the null checks
		// below are needed.
		ViewConfiguration conf = ViewConfiguration.load(name, viewType.name());
		TableView view = new TableView();
		view.setViewType(viewType.name());
		view.setName(name);
		view.setColumns(conf.getColumns());
		// Missing actions become an empty array or list, so the JSON carries them as empty instead
		// of dropping them under NON_NULL.
		view.setTableActionResponses(conf.getTableActionResponses() == null ? new zalmerio.middleware.bl.commons.configuration.Action[0] : conf.getTableActionResponses());
		view.setItemActionResponses(conf.getItemActionResponses() == null ? new ArrayList<>() : conf.getItemActionResponses());
		List<Object> rows = new ArrayList<Object>();
		if (model instanceof ListDataModel)
		{
			ListDataModel listModel = (ListDataModel) model;
			// A null list adds no rows, but the action group, selection and roles are still
			// copied.
			if (listModel.getList() != null)
				rows.addAll(listModel.getList());
			view.setActionGroup(listModel.getActionGroup());
			view.setSelectedIds(listModel.getSelectedIds());
			view.setRoles(listModel.getRoles());
		}
		else if (model instanceof Collection)
		{
			rows.addAll((Collection<?>) model);
		}
		else if (model instanceof TreeDataModel)
		{
			addRows(rows, ((TreeDataModel) model).getNodes());
		}
		else if (model != null)
		{
			rows.add(model);
		}
		view.setData(rows);
		return view;
	}

	/**
	 * Adds each node's data before its children. A root A with children B and C, where B has child
	 * D, gives the rows A, B, D, C. A null child list ends that branch.
	 */
	private void addRows(List<Object> rows, List<TreeNodeDataModel> nodes)
	{
		if (nodes == null)
			return;
		for (TreeNodeDataModel node : nodes)
		{
			rows.add(node.getData());
			addRows(rows, node.getNodes());
		}
	}
}
