/*
 * Base of the executers the jobs manager runs. The manager creates the executer named in the job's
 * details by its no-argument constructor, binds it with initTask, calls execute, stop when the job
 * is cancelled while running, and dispose at the end.
 */
package zalmerio.eye.jobs.core;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;

public abstract class ZalmeRioQueueJobExecuter {
	protected static Logger log = Logger.getLogger(ZalmeRioQueueJobExecuter.class);

	protected ZalmeRioQueueJob job;
	protected JobStatus status;

	public void initTask(ZalmeRioJobTaskRequest request) {
		this.job = request.getJob();
		this.status = new JobStatus();
	}

	public abstract ZalmeRioJobTaskResponse execute() throws Exception;

	public void stop() throws Exception {
	}

	public void dispose() throws Exception {
	}

	public ZalmeRioQueueJob getJob() {
		return job;
	}

	public ZalmeRioQueueJobDetails getJobDetails() {
		return job == null ? null : job.getDetails();
	}

	public JobStatus getStatus() {
		return status;
	}

	/** Drops the extra data of the job's details under key (so the job no longer holds it). */
	public void removeFromDetailsData(String key) {
		if (job != null)
			job.getDetails().removeExtraData(key);
	}

	/**
	 * The extra data of the job's details under key; null without a job.
	 */
	protected Object getDetailsData(String key) {
		return job == null ? null : job.getDetails().getExtraData(key);
	}

	/**
	 * A system process this executer runs: while registered, the executer's status shows its
	 * description.
	 */
	protected class JobExecuterProcess {
		protected String type;
		protected String name;
		protected String description;
		protected String objectId;
		protected String objectName;
		protected String objectType;

		public JobExecuterProcess(String type, String name, String description, String objectId, String objectName, String objectType) {
			this.type = type;
			this.name = name;
			this.description = description;
			this.objectId = objectId;
			this.objectName = objectName;
			this.objectType = objectType;
		}

		public void addProcessInfo() {
			status.setCurrentStatus(description);
			log.debug("Process " + type + " started: " + description);
		}

		public void removeProcessInfo() {
			status.setCurrentStatus("");
			log.debug("Process " + type + " ended: " + name + " of " + objectType + " " + objectName + " (" + objectId + ")");
		}
	}
}
