/*
 * A job made of other jobs: the jobs manager queues each of its jobs when it takes the group.
 */
package zalmerio.eye.jobs.core;

import java.util.ArrayList;

public class ZalmeRioQueueGroupJob extends ZalmeRioQueueJob {
	private static final long serialVersionUID = 1L;

	protected ArrayList<ZalmeRioQueueJob> jobsList = new ArrayList<ZalmeRioQueueJob>();

	public ZalmeRioQueueGroupJob(ZalmeRioQueueJobDetails details) {
		super(details);
	}

	public ArrayList<ZalmeRioQueueJob> getJobsList() {
		return jobsList;
	}

	public void setJobsList(ArrayList<ZalmeRioQueueJob> jobsList) {
		this.jobsList = jobsList;
	}
}
