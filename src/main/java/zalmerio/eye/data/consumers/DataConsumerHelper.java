/*
 * Queues the job that hands a log's new data to its data consumers.
 */
package zalmerio.eye.data.consumers;

import org.apache.log4j.Logger;

import zalmerio.eye.LogsManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class DataConsumerHelper {
	private static final Logger log = Logger.getLogger(DataConsumerHelper.class);

	/**
	 * Queues job dataConsumer_<log id> with the given user, level and priority (each when
	 * positive) and the store's last data id under "storeDataLastId".
	 */
	public static void addDataConsumerJob(ZalmeRioQueueJob parentJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority, long dataLastId) {
		try {
			ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataConsumer_" + lbmId, "dataConsumer", "Data consumers of log " + LogsManager.getInstance().getLogInfo(lbmId).getLbmNameAndId());
			details.setObjectId(lbmId);
			details.setObjectType("Log");
			details.setExtraData("storeDataLastId", dataLastId);
			ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
			job.setUser(user);
			if (jobLevel > 0) {
				job.setJobLevel(jobLevel);
			}
			if (jobPriority > 0) {
				job.getExecutionPolicy().setPriority(jobPriority);
			}
			ZalmeRioJobsManager.getInstance().addJob(job);
		} catch (Exception e) {
			log.error("Failed to add data consumer job for log " + lbmId, e);
		}
	}
}
