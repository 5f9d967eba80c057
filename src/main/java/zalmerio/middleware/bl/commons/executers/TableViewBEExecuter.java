/*
 * Table executer that reuses the inherited flat tree build unchanged; it only stores the adapter
 * and ids it is given.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.Set;

import zalmerio.middleware.bl.commons.data.ViewAdapter;

public class TableViewBEExecuter<T> extends AbstractTreeViewBEExecuter {

    public TableViewBEExecuter(ViewAdapter<T> adapter, Set<String> fetchIds){
        this.adapter = adapter;
        this.fetchIds = fetchIds;
    }
}
