/*
 * Builds tree nodes for remote accounts and counts each account's children, so the tree knows
 * which nodes can expand. fetchNodes lists the accounts, then builds their nodes on a short-lived
 * thread pool. For each account, createTreeNode asks the cloud manager and system health about its
 * host. It lists children through the inherited fetchItems only when the host is reported
 * runnable, or when no host info exists and fetching on init is enabled. Failures and timeouts
 * yield a node with no count.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;

public class RemoteAccountViewAdapter extends AccountsViewAdapter {
    protected final static Logger log = Logger.getLogger(RemoteAccountViewAdapter.class);

    @Override
    public TreeNodeDataModel createTreeNode(Account account) {
        TreeNodeDataModel node = new TreeNodeDataModel();
        node.setData(account);
        // Look up the cloud node of the remote account to decide whether its children can be fetched
        CloudMgr dmg = SiteManagment.getInstance().getCloudMgr();
        XplgNode xplgNode = dmg.getNodeById(account.getId());

        List<Account> childAccounts = null;
        try {
            if (xplgNode != null) {
                // The host info returned here decides whether fetching children is attempted at
                // all.
                SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(xplgNode.getHost(),
                        4, account.getId(), xplgNode.getPort());
                // Example: no host info with the property left false skips the fetch; host info
                // whose canBeRun() is false also skips it.
                if ((hostInfo == null && FETCH_CHILDREN_ON_INIT) || (hostInfo != null && hostInfo.canBeRun())) {
                    // A singleton set satisfies the Set cast in fetchItems and lists the children
                    // of this one account.
                    childAccounts = fetchItems(Collections.singleton(account.getId()));
                }
            }
            if (childAccounts == null) {
                childAccounts = new ArrayList<>();
            }
        } catch (Exception e) {
            // Any failure while checking the host or fetching children leaves this node without a
            // count, instead of failing the whole tree.
            childAccounts = new ArrayList<>();
        }
        // Only a positive count is stored; storing it also switches the account's image key to
        // "group".
        if (!childAccounts.isEmpty()) {
            node.setNodesCount(childAccounts.size());
            account.setChildCount(childAccounts.size());
        }
        return node;
    }

    @Override
    public List<TreeNodeDataModel> fetchNodes(Collection<String> selectedIds) throws Exception {
        List<Account> accounts = fetchItems(selectedIds);
        List<TreeNodeDataModel> treeNodeDataModelList = new ArrayList<>();
        boolean parallel = true;
        // Returning early avoids creating a pool of size zero, which newFixedThreadPool rejects.
        if (accounts.isEmpty()) {
            return treeNodeDataModelList;
        } else if (!parallel) {
            for (Account account : accounts) {
                TreeNodeDataModel node = createTreeNode(account);
                treeNodeDataModelList.add(node);
            }
        } else {
            treeNodeDataModelList = runInParallel(accounts);
        }
        return treeNodeDataModelList;
    }

    private List<TreeNodeDataModel> runInParallel(List<Account> accounts) {
        // Example: 8 cores give 32, which the cap keeps at 32, and with 10 accounts the pool gets
        // 10 threads; 1 core gives max(4, 4) = 4.
        int MAX_POOL = 32;
        // Pool size: no more threads than accounts, between 4 and MAX_POOL, scaled by cores for IO-bound work
        int poolSize = Math.min(
                accounts.size(),
                Math.min(MAX_POOL, Math.max(4, Runtime.getRuntime().availableProcessors() * 4))
        );

        // A new pool is created on each call and is shut down in the finally block after all
        // futures are joined.
        ExecutorService ioPool = Executors.newFixedThreadPool(poolSize);
        try {
            // All futures are created before any join, so nodes are built concurrently and the
            // results keep the accounts' order. orTimeout only completes a future exceptionally
            // after 5 seconds; the createTreeNode task keeps running on its thread, and shutdown
            // lets it finish.
            List<CompletableFuture<TreeNodeDataModel>> futures = accounts.stream()
                    .map(account -> CompletableFuture
                            // Run each node creation on the IO pool
                            .supplyAsync(() -> createTreeNode(account), ioPool)
                            // Guard long stalls
                            .orTimeout(5, TimeUnit.SECONDS)
                            // On error or timeout, log and fall back to a node without children
                            .exceptionally(ex -> {
                                // Every failure becomes a plain node, so the join below never
                                // throws and each account still yields exactly one node.
                                log.error("Failed to fetch data from account " + account.getName(), ex);
                                TreeNodeDataModel node = new TreeNodeDataModel();
                                node.setData(account);
                                return node;
                            })
                    )
                    .toList();
            // Join and collect
            return futures.stream()
                    .map(CompletableFuture::join)
                    .filter(Objects::nonNull)
                    .toList();
        } finally {
            // Always shut down the pool created here
            ioPool.shutdown();
        }
    }
}
