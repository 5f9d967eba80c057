/*
 * Builds the queue job of one run of a log-sync task: a group job with one job per node runner
 * of the task (run by ZalmeRioLogSyncJobExecuter) and, last, the job that ends the run (run by
 * ZalmeRioLogSyncTaskJobExecuter: checksum alert, markers, retention). The jobs of the group are
 * all given to the queue's first worker, which takes them in order, so the last one runs after the
 * nodes are synced.
 */
package zalmerio.flux.jobs.builders;

import java.util.ArrayList;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskJobWrapper;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.flux.jobs.executers.ZalmeRioLogSyncJobExecuter;
import zalmerio.flux.jobs.executers.ZalmeRioLogSyncTaskJobExecuter;

public class ZalmeRioLogSyncMultiJobBuilder {
	public static final String JOB_TYPE = "logSync";
	public static final String WORKER_ID = "worker0";

	protected SyncLogsTask syncLogsTask;

	public void setSyncLogsTask(SyncLogsTask syncLogsTask) {
		this.syncLogsTask = syncLogsTask;
	}

	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		if (syncLogsTask == null)
			throw new IllegalArgumentException("No log sync task was supplied");
		String id = syncLogsTask.getId();
		String name = syncLogsTask.getName();
		ZalmeRioQueueGroupJob groupJob = new ZalmeRioQueueGroupJob(new ZalmeRioQueueJobDetails("logSync_" + id + "_group", JOB_TYPE, "Log sync " + name + " (" + id + ")"));
		ArrayList<ZalmeRioQueueJob> jobs = new ArrayList<ZalmeRioQueueJob>();
		SyncLogsNodeRunner[] runners = syncLogsTask.getNodeRunners();
		for (int i = 0; runners != null && i < runners.length; i++) {
			ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logSync_" + id + "_" + i, JOB_TYPE, "Log sync " + name + " (" + runners[i].getUniqueKey() + ")");
			details.setExtraData(ZalmeRioLogSyncJobExecuter.LOG_SYNC_RUNNER_ATT, new SyncLogsNodeRunnerJobWrapper(runners[i]));
			details.setExecuterClass(ZalmeRioLogSyncJobExecuter.class.getName());
			jobs.add(new ZalmeRioQueueJob(details));
		}
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("logSync_" + id + "_end", JOB_TYPE, "Log sync " + name + " (" + id + ") end");
		details.setExtraData(ZalmeRioLogSyncTaskJobExecuter.LOG_SYNC_TASK_ATT, new SyncLogsTaskJobWrapper(syncLogsTask));
		details.setExecuterClass(ZalmeRioLogSyncTaskJobExecuter.class.getName());
		jobs.add(new ZalmeRioQueueJob(details));
		for (ZalmeRioQueueJob job : jobs)
			job.setPreferredWorkerId(WORKER_ID);
		groupJob.setJobsList(jobs);
		return groupJob;
	}
}
