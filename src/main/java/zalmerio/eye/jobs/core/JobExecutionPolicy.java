/*
 * How the jobs manager schedules a job: a higher priority runs first.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class JobExecutionPolicy implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int priority = 0;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
