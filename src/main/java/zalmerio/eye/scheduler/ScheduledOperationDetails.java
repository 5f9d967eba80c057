/*
 * What a schedule runs: the job class (ActionJob for tasks).
 */
package zalmerio.eye.scheduler;

import java.io.Serializable;

public class ScheduledOperationDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Class jobClass = ActionJob.class;

	public Class getJobClass() {
		return jobClass;
	}

	public void setJobClass(Class jobClass) {
		this.jobClass = jobClass;
	}
}
