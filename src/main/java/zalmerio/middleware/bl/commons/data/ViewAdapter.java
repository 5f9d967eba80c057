/*
 * Contract a view executer uses to load items of type T by id, after init has given it the user
 * context. The default methods wrap fetched items in tree nodes and add single-id and no-id
 * shortcuts over the abstract methods.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import zalmerio.eye.site.UserContext;

public interface ViewAdapter<T> {
    void init(UserContext uc);
    List<T> fetchItems(Collection<String> ids) throws Exception;
    /**
     * Wraps each fetched item in its own childless node and keeps the fetchItems order.
     */
    default List<TreeNodeDataModel> fetchNodes(Collection<String> selectedIds) throws Exception {
        List<T> items = fetchItems(selectedIds);
        List<TreeNodeDataModel> treeNodeDataModelList = new ArrayList<>();
        for(T item: items){
            TreeNodeDataModel node = new TreeNodeDataModel();
            node.setData(item);
            treeNodeDataModelList.add(node);
        }
        return treeNodeDataModelList;
    }

    List<T> resolveItems(Collection<String> ids);
    default List<T> resolveItem(String id) throws Exception {
        // Set.of rejects a null id with a NullPointerException.
        return resolveItems(Set.of(id));
    }

    /**
     * Passes an immutable empty set; the implementation decides what no ids means.
     */
    default List<T> fetchItems() throws Exception {
        return fetchItems(Set.of());
    }
}
