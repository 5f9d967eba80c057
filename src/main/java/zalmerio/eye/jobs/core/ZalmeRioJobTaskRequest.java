/*
 * What the jobs manager hands an executer before it runs: the job it executes.
 */
package zalmerio.eye.jobs.core;

public class ZalmeRioJobTaskRequest {
	protected ZalmeRioQueueJob job;

	public ZalmeRioQueueJob getJob() {
		return job;
	}

	public void setJob(ZalmeRioQueueJob job) {
		this.job = job;
	}
}
