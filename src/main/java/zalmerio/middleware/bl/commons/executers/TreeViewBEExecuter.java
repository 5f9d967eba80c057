/*
 * Plain tree executer. It stores the adapter and ids, then relies on the inherited build: one root
 * with every fetched item as a direct child.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.Set;

import zalmerio.middleware.bl.commons.data.ViewAdapter;

public class TreeViewBEExecuter<T> extends AbstractTreeViewBEExecuter {

    public TreeViewBEExecuter(ViewAdapter<T> adapter, Set<String> fetchIds){
        this.adapter = adapter;
        this.fetchIds = fetchIds;
    }
}
