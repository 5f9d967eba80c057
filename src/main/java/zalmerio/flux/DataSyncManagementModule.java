/*
 * Site management module named DataSync whose only work is periodic maintenance that deletes old
 * sync-log files; init and change checks do nothing.
 */
package zalmerio.flux;

import zalmerio.eye.SiteManagementModule;
import zalmerio.flux.migration.SyncLogTasksHelper;

public class DataSyncManagementModule implements SiteManagementModule {
    public String getName() {
        return "DataSync";
    }

    public void init() {
    }

    public void maintenance() {
        SyncLogTasksHelper.deleteSyncLogsOldFiles();
    }

    public void checkForChanged() {

    }
}
