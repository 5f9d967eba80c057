/*
 * Builds a flat tree model. The inherited adapter is first given the caller's user context, and
 * then every item fetched for fetchIds becomes a direct child of a new root.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.List;
import java.util.Set;

import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;

public class AbstractTreeViewBEExecuter<T> extends ViewBEExecuter {

    /**
     * Ids passed to the adapter; the subclass constructors set it.
     */
    protected Set<String> fetchIds;

    @Override
    protected Object buildModel() throws Exception {
        // init runs before any fetch, so the adapter has the user context when fetchItems is
        // called.
        adapter.init(getUserContext());
        TreeDataModel root = new TreeDataModel();

        List<T> items = adapter.fetchItems(fetchIds);
        for(T item: items){
            TreeNodeDataModel treeNodeDataModel = new TreeNodeDataModel();
            treeNodeDataModel.setData(item);
            root.addNode(treeNodeDataModel);

        }

        return root;
    }
}
