/*
 * One node of a tree model: its item, its child nodes (null while not loaded) and, when known,
 * how many children it has (-1: has children that are not loaded).
 */
package zalmerio.middleware.bl.commons.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreeNodeDataModel
{
	private Object data;
	private List<TreeNodeDataModel> nodes;
	private Integer nodesCount;

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public List<TreeNodeDataModel> getNodes()
	{
		return nodes;
	}

	public void setNodes(List<TreeNodeDataModel> nodes)
	{
		this.nodes = nodes;
	}

	public void addNode(TreeNodeDataModel node)
	{
		if (nodes == null)
			nodes = new ArrayList<TreeNodeDataModel>();
		nodes.add(node);
	}

	public Integer getNodesCount()
	{
		return nodesCount;
	}

	public void setNodesCount(int nodesCount)
	{
		this.nodesCount = nodesCount;
	}
}
