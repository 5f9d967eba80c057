/*
 * Sets up the sync-logs task's node runners. It creates one SyncLogsNodeRunner per node
 * configuration and copies the task's cache directory, id, name, repository and scan flags into
 * each. It gives each node a rotated list of proxy accounts. It then calls execute, which by
 * default builds a multi-job from the task and adds it to ZalmeRioJobsManager; subclasses may
 * override execute. It returns false only when execute throws.
 */
package zalmerio.eye.automation.tasks.logssync.flow;

import java.io.File;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.flux.jobs.builders.ZalmeRioLogSyncMultiJobBuilder;

@SuperBuilder
@NoArgsConstructor
public class FluxJobFlowRunner implements FluxFlowRunner{

	protected static final Logger	log	= Logger.getLogger(FluxFlowRunner.class);
	
	@Override
	public boolean run(final SyncLogsTask task, final JobStatus status) {

		// A missing config or an empty node list counts as success, and no runners are set.
		SyncLogsConfiguration config = task.getConfig();
		if (config == null) {
			return true;
		}
		List<SyncLogsNodeConfiguration> nodes = config.getNodesConfig();
		if (nodes == null || nodes.isEmpty()) {
			return true;
		}
		File taskDir = task.getCacheDir();
		
		// each row holds the proxy accounts in a rotated order, so nodes start with different proxies
		RemoteXplgAccount[] accounts = config.getProxyRemoteAccounts();
		RemoteXplgAccount accountsArrays[][] = null;
		if (accounts != null && accounts.length > 0) {
			// Only the first min(length, 10) accounts are used. Account i goes to row (i + j) % n
			// at column j. For A, B, C the rows are [A,C,B], [B,A,C] and [C,B,A].
			accountsArrays = new RemoteXplgAccount[Math.min(accounts.length, 10)][Math.min(accounts.length, 10)];
			for (int i = 0; i < accountsArrays.length; i++) {

				RemoteXplgAccount remoteXplgAccounts = accounts[i];
				for (int j = 0; j < accountsArrays.length; j++) {

					int index = (i + j) % accountsArrays.length;
					accountsArrays[index][j] = remoteXplgAccounts;
				}
			}
		}

		SyncLogsNodeRunner[] nodeRunners = new SyncLogsNodeRunner[nodes.size()];
		for (int i = 0; i < nodes.size(); i++) {
			SyncLogsNodeConfiguration syncLogsNodeConfiguration = nodes.get(i);
			if (accountsArrays != null) {
				// Rows repeat when there are more nodes than rows. With 3 rows, node 3 gets row 0
				// again.
				syncLogsNodeConfiguration.setProxyRemoteAccounts(accountsArrays[i % accountsArrays.length]);
			}
			nodeRunners[i] = new SyncLogsNodeRunner();
			nodeRunners[i].setConfig(syncLogsNodeConfiguration);
			nodeRunners[i].setCacheDirectory(taskDir);
			nodeRunners[i].setJobId(task.getId());
			nodeRunners[i].setJobName(task.getName());
			nodeRunners[i].setRepositoryConfig(config.getRepositoryConfig());
			
			if (task.isDoFullScan()) {
				nodeRunners[i].setScanDefaultType(0);
			}
			if (task.isRecreateData()) {
				nodeRunners[i].setRecreateData(true);
			}
			if (task.isChecksumUpdate()) {
				nodeRunners[i].setChecksumUpdate(true);
			}
			
			if (task.getLogsRepositoryScanConfig() != null && task.getLogsRepositoryScanConfig().isScanLogs()) {
				nodeRunners[i].setDisableScanRepositoryLogs(false);
			}
			
			// init runs after every setter, so it sees the full setup.
			nodeRunners[i].init();
		}

		// The runners are stored on the task before execute hands the task to the job builder.
		task.setNodeRunners(nodeRunners);
		try {
			execute(task, status);
			return true;
		} catch (Exception e) {
			
			// Any failure is logged and turned into a false result, not thrown.
			log.error("Failed to add sync logs job task for " + task.getName(), e);
			
			return false;
		}

	}
	
	/**
	 * Builds the multi-job from the task and adds it to the jobs manager singleton. It returns
	 * once the job is added.
	 */
	protected void execute (final SyncLogsTask task, final JobStatus status) throws Exception { 
		
		ZalmeRioLogSyncMultiJobBuilder builder = new ZalmeRioLogSyncMultiJobBuilder();
		builder.setSyncLogsTask(task);
		
		ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
		
		
	}
	

	

}
