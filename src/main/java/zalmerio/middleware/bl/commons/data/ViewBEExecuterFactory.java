/*
 * Picks a tree executer for an accounts adapter by matching a view-type string against ViewType
 * names.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.Set;

import zalmerio.middleware.bl.commons.executers.SlidingTreeViewBEExecuter;
import zalmerio.middleware.bl.commons.executers.TreeViewBEExecuter;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.AccountsViewAdapter;

public class ViewBEExecuterFactory {

    /**
     * The match ignores case. For example "tree" gives a TreeViewBEExecuter and "slidingtree"
     * gives a SlidingTreeViewBEExecuter. Any other name, such as Table, returns null, and a null
     * viewType throws a NullPointerException.
     */
    public static ViewBEExecuter createExecuter(AccountsViewAdapter viewAdapter, String viewType, Set<String> pathIds){
        if(viewType.equalsIgnoreCase(ViewType.Tree.name())){
            return new TreeViewBEExecuter(viewAdapter, pathIds);
        } else if(viewType.equalsIgnoreCase(ViewType.SlidingTree.name())){
            return new SlidingTreeViewBEExecuter(viewAdapter, pathIds);
        }

        return null;
    }
}
