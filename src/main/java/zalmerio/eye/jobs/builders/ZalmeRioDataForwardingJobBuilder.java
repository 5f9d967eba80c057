/*
 * Builds the job that forwards a log's data through the outputs of its collection policy: job
 * dataForwarding_<log id>, run by DataForwardingJobExecuter.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.DataForwardingJobExecuter;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioDataForwardingJobBuilder extends ZalmeRioJobBuilder {
	/**
	 * Required: createZalmeRioQueueJob throws without it.
	 */
	protected String logId;

	public void setLogId(String logId) {
		this.logId = logId;
	}

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		// A null or empty id fails here, before the log is looked up.
		if (logId == null || logId.length() == 0) {
			throw new IllegalArgumentException("No log id was supplied");
		}
		// The job id depends only on the log, so ZalmeRioJobsManager.addJob drops a second
		// forwarding job of a log while the first still waits.
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataForwarding_" + logId, "dataForwarding", "Data forwarding of log " + LogsManager.getInstance().getLogInfo(logId).getLbmNameAndId());
		details.setObjectId(logId);
		details.setObjectType("Log");
		updateDetailsWithLog(details, logId);
		// A worker creates this class by reflection through its no-argument constructor, then
		// calls initTask, execute and dispose.
		details.setExecuterClass(DataForwardingJobExecuter.class.getName());
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		return job;
	}
}
