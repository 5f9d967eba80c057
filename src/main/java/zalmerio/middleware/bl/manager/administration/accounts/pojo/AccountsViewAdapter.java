/*
 * Feeds account lists to views through AccountsHandler. init creates the handler bound to the user
 * context, and it must run, or setHandler be called, before any fetch. fetchItems lists accounts
 * using the configured filter, detail and listener flags, then marks the ones found in the
 * selected-ids wrapper as selected. fetchNodes wraps each account in a tree node through
 * createTreeNode, which subclasses override. resolveItems loads single accounts by id.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.SelectedIdsWrapper;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.data.ViewAdapter;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;

public class AccountsViewAdapter implements ViewAdapter<Account> {
    private static final Logger log = Logger.getLogger(AccountsViewAdapter.class);
    private AccountsHandler handler;
    protected String filterType = null;
    protected boolean detailed = false;
    protected boolean excludeListeners = false;
    protected String selectorType = null;
    protected SelectedIdsWrapper selectedIdsWrapper;
    /**
     * Read once per adapter instance from the properties, defaulting to false; subclasses use it
     * when no host info is available.
     */
    public final boolean FETCH_CHILDREN_ON_INIT = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("remoteZalmerio.fetch.children.on.init", false);

    @Override
    public void init(UserContext userContext) {
        handler = new AccountsHandler();
        handler.setUserContext(userContext);
    }

    @Override
    public List<Account> fetchItems(Collection<String> selectedIds) throws Exception {
        // The cast requires callers to pass a Set; any other collection type fails here with a
        // ClassCastException.
        List<Account> list = handler.listAccounts(handler.getUserContext(), filterType, detailed, excludeListeners, (Set<String>) selectedIds);
        if (selectedIdsWrapper != null && selectedIdsWrapper.getIds() != null) {
            // Example: with wrapper ids [a, c] and listed accounts a, b and c, accounts a and c
            // are marked selected and b is left as it was.
            Set<String> ids = selectedIdsWrapper.getIds().stream().map(SelectedIdsWrapper.IdItem::getId).collect(Collectors.toSet());
            list.stream()
                    .filter(Account.class::isInstance)
                    .map(Account.class::cast)
                    .filter(account -> ids.contains(account.getId()))
                    .forEach(account -> account.setSelected(true));
        }
        return list;
    }

    @Override
    public List<TreeNodeDataModel> fetchNodes(Collection<String> selectedIds) throws Exception {
        List<Account> accounts = fetchItems(selectedIds);
        List<TreeNodeDataModel> treeNodeDataModelList = new ArrayList<>();
        for (Account account : accounts) {
            // Every account goes through createTreeNode, so an override changes how every node in
            // the list is built.
            TreeNodeDataModel node = createTreeNode(account);
            treeNodeDataModelList.add(node);
        }
        return treeNodeDataModelList;
    }

    public TreeNodeDataModel createTreeNode(Account account) {
        TreeNodeDataModel node = new TreeNodeDataModel();
        node.setData(account);
        return node;
    }

    @Override
    public List<Account> resolveItems(Collection<String> itemsIds) {
        List<Account> accounts = new ArrayList<>();
        for (String id : itemsIds) {
            try {
                // Ids whose lookup returns null or throws are skipped, so the result can be
                // shorter than the input; order follows the input ids.
                Account account = handler.fetchAccount(handler.getUserContext(), id, detailed);
                if (account != null) {
                    accounts.add(account);
                }
            } catch (Exception e) {
                log.warn("Failed to resolve account with id " + id, e);
            }
        }
        return accounts;
    }

    public void setHandler(AccountsHandler handler) {
        this.handler = handler;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public void setExcludeListeners(boolean excludeListeners) {
        this.excludeListeners = excludeListeners;
    }

    public void setSelectedIdsWrapper(SelectedIdsWrapper selectedIdsWrapper) {
        this.selectedIdsWrapper = selectedIdsWrapper;
    }
}
