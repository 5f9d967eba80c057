/*
 * The model of a tree view: the top nodes.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.ArrayList;
import java.util.List;

public class TreeDataModel
{
	private List<TreeNodeDataModel> nodes = new ArrayList<TreeNodeDataModel>();

	public List<TreeNodeDataModel> getNodes()
	{
		return nodes;
	}

	public void addNode(TreeNodeDataModel node)
	{
		nodes.add(node);
	}
}
