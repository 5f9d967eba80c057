/*
 * What a queued job is: its id, type and names, the object it works on, the class of the executer
 * that runs it, its group and the extra data its executer reads.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;
import java.util.HashMap;

public class ZalmeRioQueueJobDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String jobId;
	protected String jobType;
	protected String jobName;
	protected String shortJobName;
	protected String objectId;
	protected String objectType;
	protected String objectName;
	protected String executerClass;
	protected String groupJobId;
	protected HashMap<String, Object> extraData = new HashMap<String, Object>();
	protected zalmerio.middleware.bl.commons.core.ExecutionType executionType;

	public ZalmeRioQueueJobDetails(String jobId, String jobType, String jobName) {
		this.jobId = jobId;
		this.jobType = jobType;
		this.jobName = jobName;
	}

	public String getJobId() {
		return jobId;
	}

	public String getJobType() {
		return jobType;
	}

	public String getJobName() {
		return jobName;
	}

	public void setShortJobName(String shortJobName) {
		this.shortJobName = shortJobName;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getExecuterClass() {
		return executerClass;
	}

	public void setExecuterClass(String executerClass) {
		this.executerClass = executerClass;
	}

	public void setGroupJobId(String groupJobId) {
		this.groupJobId = groupJobId;
	}

	public Object getExtraData(String key) {
		return extraData.get(key);
	}

	public void setExtraData(String key, Object value) {
		extraData.put(key, value);
	}

	public void removeExtraData(String key) {
		extraData.remove(key);
	}

	/** How the job runs (set by the code that builds it; null when not set). */
	public zalmerio.middleware.bl.commons.core.ExecutionType getExecutionType() {
		return executionType;
	}

	public void setExecutionType(zalmerio.middleware.bl.commons.core.ExecutionType executionType) {
		this.executionType = executionType;
	}
}
