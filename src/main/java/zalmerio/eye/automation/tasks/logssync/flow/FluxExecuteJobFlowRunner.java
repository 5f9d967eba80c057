/*
 * Runs the built sync job inline instead of queueing it with the jobs manager. A group job is run
 * one member at a time in list order, and a lone job is run directly. A null job does nothing. Any
 * exception stops the remaining jobs and reaches FluxJobFlowRunner.run, which logs it and returns
 * false.
 */
package zalmerio.eye.automation.tasks.logssync.flow;

import java.util.ArrayList;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.flux.jobs.builders.ZalmeRioLogSyncMultiJobBuilder;

@SuperBuilder
@NoArgsConstructor
public class FluxExecuteJobFlowRunner extends FluxJobFlowRunner{
	
	@Override
	protected void execute (final SyncLogsTask task, final JobStatus status) throws Exception {
		
		ZalmeRioLogSyncMultiJobBuilder builder = new ZalmeRioLogSyncMultiJobBuilder();
		builder.setSyncLogsTask(task);
		
		
		ZalmeRioQueueJob zalmeRioQueueJob = builder.createZalmeRioQueueJob();
		
		if (zalmeRioQueueJob instanceof ZalmeRioQueueGroupJob) {
			
			ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) zalmeRioQueueJob;
			
			ArrayList<ZalmeRioQueueJob> jobsList = groupJob.getJobsList();
			
			for (ZalmeRioQueueJob job : jobsList) {
				executeJob(job);
			}
			
			
		}else if (zalmeRioQueueJob != null) {
			executeJob(zalmeRioQueueJob);
		}
		
	}

	/**
	 * Wraps the job in a task request and gets an executer from the job. It calls initTask with
	 * that request before execute.
	 */
	protected void executeJob(ZalmeRioQueueJob job) throws Exception {
		ZalmeRioJobTaskRequest req = new ZalmeRioJobTaskRequest();
		req.setJob(job);
		
		ZalmeRioQueueJobExecuter zalmeRioQueueJobExecuter = job.createZalmeRioQueueJobExecuter();
		zalmeRioQueueJobExecuter.initTask(req);
		zalmeRioQueueJobExecuter.execute();
	}

	
	
}
