/*
 * The status of a job (a fetch, a search, a task run); it travels between nodes in messages.
 */
package zalmerio.eye.common;

import java.io.Serializable;

public class JobStatus extends Status implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The running work that answers status and progress; not sent along with the status. */
	protected transient JobStatusHandler statusHandler;

	protected boolean failed = false;

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public void setStatusHandler(JobStatusHandler statusHandler) {
		this.statusHandler = statusHandler;
	}

	/**
	 * The status text of the running work itself when a handler is set, else the stored text.
	 */
	public String getOriginalCurrentStatus() {
		JobStatusHandler handler = statusHandler;
		return handler != null ? handler.getCurrentStatus() : currentStatus;
	}

	/**
	 * Progress 0..100 from the handler; 0 without one.
	 */
	public double getPrecentPosition() {
		JobStatusHandler handler = statusHandler;
		return handler != null ? handler.getPrecentPosition() : 0;
	}

	/**
	 * The statuses of the job: the one it is in.
	 */
	public String[] getAllStatus() {
		return new String[] { getOriginalCurrentStatus() };
	}
}
