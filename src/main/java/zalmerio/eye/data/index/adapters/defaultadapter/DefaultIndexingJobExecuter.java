/*
 * Runs a queued indexing job (job type "indexing", the log's id as the job's object): the log's
 * default index gets what was added to the log since the last run. A job of indexing type
 * "upgrade" (details data "indexingType") re-indexes the log: its index is deleted first.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class DefaultIndexingJobExecuter extends ZalmeRioQueueJobExecuter {
	public static final String INDEXING_TYPE = "indexingType";
	public static final String INDEXING_TYPE_UPGRADE = "upgrade";

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		String lbmId = job.getDetails().getObjectId();
		if (INDEXING_TYPE_UPGRADE.equals(getDetailsData(INDEXING_TYPE))) {
			status.setCurrentStatus("Deleting the index of log " + lbmId);
			DefaultIndexingHelper.deleteIndex(lbmId);
		}
		status.setCurrentStatus("Indexing log " + lbmId);
		int count = SearchEngineManager.getInstance().getDefaultIndexAdapter().index(lbmId);
		status.setCurrentStatus("");
		if (count < 0) {
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "Failed to index log " + lbmId);
		}
		return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS, "Indexed " + count + " records of log " + lbmId);
	}
}
