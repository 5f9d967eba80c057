/*
 * Upgrade step that loads predefined account definitions from each configured path. run replaces
 * the root-path token in each path and hands the path to PredefinedAccountsLoader, whose default
 * consumer adds the accounts to the address book. A failure on one path is logged and the
 * remaining paths still run. equals, hashCode and toString depend only on paths.
 */
package zalmerio.eye.media;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.upgrade.AbstractUpgradeActionStep;

public class PredefinedAccountActionUpgrade extends AbstractUpgradeActionStep {
    protected List<String> paths;

    @Override
    public String name() {
        return "Predefined Upgrade Action";
    }

    @Override
    public void run() {
        if(getPaths()!=null) {
            for (String path : getPaths()) {
                // Every occurrence of the token is replaced, so "${zalmerio.root.path}conf/acc.json"
                // becomes the configured root path followed by "conf/acc.json".
                path=path.replace("${zalmerio.root.path}", Configuration.ZALMERIO_ROOT_PATH);
                updateAccounts(path);
            }
        }
    }

    protected void updateAccounts(String path) {
        try {
            // Any Exception is caught here, including the IOException for a path that resolves to
            // neither a file nor a URL.
            new PredefinedAccountsLoader().load(path);
        } catch (Exception e) {
            log.error(name()+ ": Couldn't initiate predefined account for " + path,e);
        }
    }

    public List<String> getPaths() {
        return this.paths;
    }

    /**
     * Returns this so that configuration calls can be chained.
     */
    public PredefinedAccountActionUpgrade setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof zalmerio.eye.media.PredefinedAccountActionUpgrade)) return false;
        zalmerio.eye.media.PredefinedAccountActionUpgrade other = (zalmerio.eye.media.PredefinedAccountActionUpgrade) o;
        // canEqual lets a subclass refuse equality, which keeps equals symmetric across the class
        // hierarchy.
        if (!other.canEqual(this)) return false;
        Object this$paths = getPaths(), other$paths = other.getPaths();
        return !((this$paths == null) ? (other$paths != null) : !this$paths.equals(other$paths));
    }

    protected boolean canEqual(Object other) {
        return other instanceof zalmerio.eye.media.PredefinedAccountActionUpgrade;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $paths = getPaths();
        // A null list contributes 43, so hashCode is 1 * 59 + 43 = 102.
        result = result * 59 + (($paths == null) ? 43 : $paths.hashCode());
        return result;
    }

    public String toString() {
        return "PredefinedAccountActionUpgrade(paths=" + getPaths() + ")";
    }
}
