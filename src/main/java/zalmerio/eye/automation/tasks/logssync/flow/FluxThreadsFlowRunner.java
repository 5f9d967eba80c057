/*
 * Syncs the logs of every node in a task's configuration by building one SyncLogsNodeRunner per
 * node configuration. It then runs those runners one after another on the calling thread, or
 * through a pooled ThreadsUtilization. Before the runners are built, the configured proxy accounts
 * are spread into rotated arrays so that nodes start from different accounts. The runners are
 * stored on the task; the threaded path queues them and calls task.doFinal after the pool has run.
 */
package zalmerio.eye.automation.tasks.logssync.flow;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import zalmerio.eye.admin.wizards.common.scanner.WizardScannerSorterConsumptionInfo;
import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

@Builder 
@AllArgsConstructor @NoArgsConstructor
public class FluxThreadsFlowRunner implements FluxFlowRunner{
	
	/**
	 * When true, run executes each node runner sequentially on the calling thread and then returns
	 * false; otherwise the threaded path is used.
	 */
	protected boolean runSingle;
	
	
	
	@Override
	public boolean run(SyncLogsTask task, JobStatus status) {
		SyncLogsConfiguration config = task.getConfig();
		if(config==null)
			return true;
		List<SyncLogsNodeConfiguration> nodes = config.getNodesConfig();
		if(nodes==null || nodes.isEmpty())
			return true;
		
		
		File taskDir = task.getCacheDir();
		RemoteXplgAccount[] accounts = config.getProxyRemoteAccounts();
		RemoteXplgAccount[][] accountsArrays = null;
		// With three accounts a0, a1 and a2, row 0 is [a0, a2, a1], row 1 is [a1, a0, a2] and row
		// 2 is [a2, a1, a0], so each row holds every account once and begins with a different one;
		// accounts past the tenth are never placed in any row.
		if(accounts!=null && accounts.length>0) {
			// spread up to 10 proxy accounts over rotated arrays, one per node
			accountsArrays = new RemoteXplgAccount[Math.min(accounts.length, 10)][Math.min(accounts.length, 10)];
			for(int i = 0; i < accountsArrays.length;i++) {
				RemoteXplgAccount remoteXplgAccounts = accounts[i];
				for(int j = 0; j < accountsArrays.length;j++) {
					int index = (i + j) % accountsArrays.length;
					accountsArrays[index][j] = remoteXplgAccounts;
				}
			}
		}
		SyncLogsNodeRunner[] nodeRunners = new SyncLogsNodeRunner[nodes.size()];
		for(int i = 0 ; i < nodes.size() ;i++) {
			SyncLogsNodeConfiguration syncLogsNodeConfiguration = nodes.get(i);
			
			// Node i takes row i modulo the row count, so with three rows the fourth node reuses
			// row 0.
			if(accountsArrays!=null)
				syncLogsNodeConfiguration.setProxyRemoteAccounts(accountsArrays[i % accountsArrays.length]);
			
			
			nodeRunners[i] = new SyncLogsNodeRunner();
			nodeRunners[i].setConfig(syncLogsNodeConfiguration);
			nodeRunners[i].setCacheDirectory(taskDir);
			nodeRunners[i].setJobId(task.getId()); 
			nodeRunners[i].setJobName(task.getName());
			nodeRunners[i].setRepositoryConfig(config.getRepositoryConfig());
			
			if(task.isDoFullScan())
				nodeRunners[i].setScanDefaultType(0);
			if(task.isRecreateData())
				nodeRunners[i].setRecreateData(true);
			if(task.isChecksumUpdate())
				nodeRunners[i].setChecksumUpdate(true);
			
			if(task.getLogsRepositoryScanConfig()!=null && task.getLogsRepositoryScanConfig().isScanLogs())
				nodeRunners[i].setDisableScanRepositoryLogs(false);
			
			nodeRunners[i].init();			
		}
		
		task.setNodeRunners(nodeRunners);
		// The sequential branch falls through to return false, as does the threaded branch when no
		// utilization could be built.
		if(runSingle) {
			if(nodeRunners!=null && nodeRunners.length>0)
			for(SyncLogsNodeRunner nodeRunner : nodeRunners)
				nodeRunner.execute();
			
		}else {
		
			ThreadsUtilization threadsUtilization =  createThreadsUtilization(task,status);
			if(threadsUtilization!=null) {
				threadsUtilization.run();
				task.doFinal();
				return true;
			}
		}
		
		return false;
	}

	private ThreadsUtilization createThreadsUtilization(SyncLogsTask task, JobStatus status) {
		int numberOfThreads = task.getConfig().getMaxNumberOfThreadsToUse();

		// Zero or a negative value counts as unset and becomes 10; the count is then capped by the
		// number of runners, so a limit of 0 with 4 runners gives 4 threads.
		if (numberOfThreads<=0)
			numberOfThreads = 10;

		SyncLogsNodeRunner[] nodeRunners = task.getNodeRunners();
		
		// Returns null when the task has no runners, which makes run return false without calling
		// doFinal.
		if(nodeRunners!=null && nodeRunners.length>0) {
			
			OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
			
			for(SyncLogsNodeRunner nodeRunner : nodeRunners)
				q.push(nodeRunner);
			
			numberOfThreads = Math.min(numberOfThreads,nodeRunners.length);
			
			ThreadsUtilization threadsUtilization = new ThreadsUtilization("default", numberOfThreads,q);
			WizardScannerSorterConsumptionInfo sorterConsumptionInfo = new WizardScannerSorterConsumptionInfo();
			threadsUtilization.setInfo(sorterConsumptionInfo);
			
			threadsUtilization.setJobStatus(status);
			threadsUtilization.setDescription("sync logs node runners");
			
			return threadsUtilization;
			
		}

		return null;
	}

	

}
