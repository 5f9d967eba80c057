/*
 * Sends a copy of a sync-logs task to run on the node at nodePath through TasksAPIHelper, then
 * deletes the copy's force files. If the repository configuration names a remote account, the sent
 * copy gets a repository config with that account removed. Each node's own remote account is
 * rewritten through CloudUtil.subsetConnectionPath against the repository's account. The builder
 * supplies nodePath.
 */
package zalmerio.eye.automation.tasks.logssync.flow;

import java.util.List;

import lombok.Builder;

import zalmerio.eye.automation.tasks.api.TasksAPIHelper;
import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.JSONUtil;
import zalmerio.flux.migration.SyncLogTasksHelper;

@Builder
public class FluxDelegateFlowRunner implements FluxFlowRunner {
	protected String nodePath;

	@Override
	public boolean run(SyncLogsTask task, JobStatus status) {
		try {
			// Only the copy is edited, sent and cleaned up; task itself is not passed on.
			SyncLogsTask sendTask = (SyncLogsTask) task.clone();
			// The copy gets its own configuration (the clone shares the task's), so the edits below
			// leave the task's cached configuration as it is.
			sendTask.setConfig(JSONUtil.parseJSONFromString(SyncLogsConfiguration.class, JSONUtil.stringify(task.getConfig())));
			
			SyncLogsRepositoryConfiguration repositoryConfig = sendTask.getConfig().getRepositoryConfig();
			if (repositoryConfig.getRemoteAccount() != null) {

				SyncLogsConfiguration config = sendTask.getConfig();
				// The account is cleared on a clone, so repositoryConfig still holds it when it is
				// read on the next line.
				SyncLogsRepositoryConfiguration cloneRep = repositoryConfig.clone();
				cloneRep.setRemoteAccount(null);
				updateConfigurationWithRemote(config, repositoryConfig.getRemoteAccount());
				
				sendTask.getConfig().setRepositoryConfig(cloneRep);
				
				sendTask.getConfig().getNodesConfig();
				
			}
			
			// The scheduling operation is cleared on the copy before it is sent.
			sendTask.setSchedOp(null);
			
			TasksAPIHelper.executeTask(sendTask,null,nodePath);
			SyncLogTasksHelper.deleteAllForceFiles(sendTask);
			return true;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Leaves the configuration unchanged when the node list is null. Nodes without an account are
	 * skipped. Each other node's account is replaced by the subsetConnectionPath result for that
	 * node and remoteNode.
	 */
	protected void updateConfigurationWithRemote(SyncLogsConfiguration config, RemoteXplgAccount remoteNode) {
		
		List<SyncLogsNodeConfiguration> nodesConfig = config.getNodesConfig();
		if (nodesConfig != null) {
			for (SyncLogsNodeConfiguration syncLogsNodeConfiguration : nodesConfig) {

				RemoteXplgAccount nodeAccount = syncLogsNodeConfiguration.getRemoteAccount();
				if (nodeAccount != null) {
					nodeAccount = CloudUtil.subsetConnectionPath(nodeAccount, remoteNode);
					syncLogsNodeConfiguration.setRemoteAccount(nodeAccount);
				}
			}
		}
	}

}
