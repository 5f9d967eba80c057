/*
 * One job of the jobs manager's queue: its details, scheduling (level, execution policy, preferred
 * worker), the user and CPU limit it runs with, and, once taken, the worker running it and its
 * response.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

import zalmerio.eye.entities.ZalmerioUser;

public class ZalmeRioQueueJob implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ZalmeRioQueueJobDetails details;
	protected int jobLevel = 0;
	protected JobExecutionPolicy executionPolicy = new JobExecutionPolicy();
	protected String preferredWorkerId;
	protected String workerId;
	protected transient ZalmerioUser user;
	protected double cpuLimit = -1;
	protected volatile ZalmeRioJobTaskResponse response;
	protected volatile boolean finished = false;

	public ZalmeRioQueueJob(ZalmeRioQueueJobDetails details) {
		this.details = details;
	}

	public ZalmeRioQueueJobDetails getDetails() {
		return details;
	}

	public String getJobId() {
		return details.getJobId();
	}

	public String getJobName() {
		return details.getJobName();
	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public JobExecutionPolicy getExecutionPolicy() {
		return executionPolicy;
	}

	public String getPreferredWorkerId() {
		return preferredWorkerId;
	}

	public void setPreferredWorkerId(String preferredWorkerId) {
		this.preferredWorkerId = preferredWorkerId;
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	public void setUser(ZalmerioUser user) {
		this.user = user;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public ZalmeRioJobTaskResponse getResponse() {
		return response;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(ZalmeRioJobTaskResponse response) {
		this.response = response;
		this.finished = true;
	}

	/** A new executer of the class named in the details, for running the job outside the queue. */
	public ZalmeRioQueueJobExecuter createZalmeRioQueueJobExecuter() throws Exception {
		return (ZalmeRioQueueJobExecuter) Class.forName(details.getExecuterClass()).getDeclaredConstructor().newInstance();
	}
}
