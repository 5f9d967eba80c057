/*
 * Gives the view representation of a view type name (any letter case; null or unknown: table)
 * for a model name.
 */
package zalmerio.middleware.bl.commons.view;

import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.table.TableViewRepresentation;
import zalmerio.middleware.bl.commons.view.tree.SlidingTreeViewRepresentation;
import zalmerio.middleware.bl.commons.view.tree.TreeViewRepresentation;

public class ViewRepresentationFactory
{
	public static ViewRepresentation getViewRepresentation(String viewType, ViewRepresentationInitRequest initRequest)
	{
		ViewType type = ViewType.Table;
		for (ViewType t : ViewType.values())
		{
			if (t.name().equalsIgnoreCase(viewType))
				type = t;
		}
		switch (type)
		{
			case SlidingTree:
				return new SlidingTreeViewRepresentation(initRequest.getName());
			case Tree:
			case TableTree:
				return new TreeViewRepresentation(type, initRequest.getName());
			default:
				return new TableViewRepresentation(type, initRequest.getName());
		}
	}
}
