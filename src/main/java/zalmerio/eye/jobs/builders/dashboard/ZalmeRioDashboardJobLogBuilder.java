/*
 * Builds the job that computes a log's dashboard analytics with a computation query: job
 * dashboard_<log id>, the query under "query".
 */
package zalmerio.eye.jobs.builders.dashboard;

import zalmerio.eye.LogsManager;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioDashboardJobLogBuilder extends ZalmeRioJobBuilder {
	protected String logId;
	/**
	 * Stored as given in the job details; nothing here checks it, so it stays null unless setQuery
	 * was called.
	 */
	protected ComputationQuery query;

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public void setQuery(ComputationQuery query) {
		this.query = query;
	}

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		// An empty or null id is refused before the log lookup.
		if (logId == null || logId.length() == 0) {
			throw new IllegalArgumentException("No log id was supplied");
		}
		// Fixed id per log: while one dashboard job of a log waits, the queue ignores another,
		// whatever its query.
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dashboard_" + logId, "dashboard", "Dashboard analytics of log " + LogsManager.getInstance().getLogInfo(logId).getLbmNameAndId());
		details.setObjectId(logId);
		details.setObjectType("Log");
		updateDetailsWithLog(details, logId);
		details.setExtraData("query", query);
		// No executer class is set on these details; ZalmeRioJobsManager.runJob finishes a job
		// lacking one as a failure without running anything.
		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
		updateJobDefaults(job);
		return job;
	}
}
