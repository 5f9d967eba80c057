/*
 * Loads a task's sync configuration from the file path the task names, after replacing environment
 * variables in it, and links it to the task's repository scan settings.
 */
package zalmerio.eye.automation.tasks.logssync.loaders;

import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.util.ZalmerioUtil;

public class XmlFluxTaskConfLoader extends AbstractFluxTaskConfLoader {

    @Override
    public void load(SyncLogsTask task) {
        SyncLogsConfiguration config = null;
        String file = task.getSyncLogsConfigurationFilePath();
        if (file != null) {
            file = ZalmerioUtil.replaceWithEnvVariables(file);
            config = new SyncLogsConfiguration();
            config.load(file);
            config.setParentLogsRepositoryScanConfig(task.getLogsRepositoryScanConfig());
        }
        // Without a path the task's config is set to null, which replaces any earlier one.
        task.setConfig(config);
    }
}
