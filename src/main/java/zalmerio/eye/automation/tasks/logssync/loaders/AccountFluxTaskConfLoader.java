/*
 * Builds a task's sync configuration by running the fluxStreamAccount data-flow transformation on
 * the task's account reference. When the task has neither account user data nor a non-empty
 * account id, it gets an empty configuration instead.
 */
package zalmerio.eye.automation.tasks.logssync.loaders;

import java.io.IOException;

import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.data.dataflow.util.transform.DataFlowConfigurationTransformer;
import zalmerio.eye.media.AccountRef;

public class AccountFluxTaskConfLoader extends AbstractFluxTaskConfLoader {

    @Override
    public void load(SyncLogsTask task) throws IOException {
        var accountId = task.getAccountId();
        var accountRef = task.getAccountRef();
        var hasUserData = accountRef != null && accountRef.getUserData() != null && !accountRef.getUserData().isEmpty();
        if (!hasUserData && (accountId == null || accountId.isEmpty())) {
            task.setConfig(new SyncLogsConfiguration());
            return;
        }
        var config = DataFlowConfigurationTransformer.builder()
                    .dataFlowId("fluxStreamAccount")
                    .input(accountRef).build()
                .transformData(SyncLogsConfiguration.class);
        // A null transform result leaves the task's existing configuration in place. Parent
        // settings are pushed to the nodes before the config is attached.
        if (config != null) {
            config.updateNodesFromParent();
            task.setConfig(config);
        }
    }
}
