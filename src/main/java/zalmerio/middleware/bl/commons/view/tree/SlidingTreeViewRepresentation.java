/*
 * The tree view that the UI shows one level at a time (view type SlidingTree).
 */
package zalmerio.middleware.bl.commons.view.tree;

import zalmerio.middleware.bl.commons.view.common.ViewType;

public class SlidingTreeViewRepresentation extends TreeViewRepresentation
{
	public SlidingTreeViewRepresentation(String name)
	{
		super(ViewType.SlidingTree, name);
	}
}
