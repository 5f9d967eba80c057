/*
 * Tree executer that nests the fetched nodes under the first item resolved from fetchIds, so the
 * view shows one parent with its children. When nothing resolves, the fetched nodes sit directly
 * under the root.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.data.ViewAdapter;

public class SlidingTreeViewBEExecuter<T> extends AbstractTreeViewBEExecuter {

    public SlidingTreeViewBEExecuter(ViewAdapter<T> adapter, Set<String> fetchIds){
        this.adapter = adapter;
        this.fetchIds = fetchIds;
    }

    @Override
    protected Object buildModel() throws Exception {
        adapter.init(getUserContext());
        TreeDataModel root = new TreeDataModel();
        // Both calls use the same fetchIds: resolveItems supplies the parent and fetchNodes the
        // children.
        List<T> resolveItems = adapter.resolveItems(fetchIds);
        List<TreeNodeDataModel> items = adapter.fetchNodes(fetchIds);
        // CollectionUtils treats a null result like an empty one, and both take the flat layout.
        if(CollectionUtils.isNotEmpty(resolveItems)){
            // Only the first resolved item is used. For example, resolving [P, Q] with fetched [x,
            // y] gives root > P > x, y, and Q is left out.
            TreeNodeDataModel node = createNode(resolveItems.get(0));
            for(TreeNodeDataModel treeNodeDataModel: items){
                node.addNode(treeNodeDataModel);
            }
            root.addNode(node);
        } else {
            for(TreeNodeDataModel treeNodeDataModel: items){
                root.addNode(treeNodeDataModel);
            }
        }

        return root;
    }

    private TreeNodeDataModel createNode(T data){
        TreeNodeDataModel node = new TreeNodeDataModel();
        node.setData(data);

        return node;
    }
}
