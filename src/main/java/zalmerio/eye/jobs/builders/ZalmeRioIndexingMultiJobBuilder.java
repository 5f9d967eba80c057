/*
 * Builds the group job that indexes the node's logs (proxy logs, indexed on their own node, left
 * out): one indexing job per log, of the builder's indexing type (e.g. "upgrade", which
 * re-indexes); with useIfIndex only the logs whose configuration turns indexing on (useIndexing).
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;

import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingJobExecuter;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioIndexingMultiJobBuilder extends ZalmeRioMultiJobBuilder {
	protected boolean useIfIndex = true;
	protected String indexingType;

	public void setUseIfIndex(boolean useIfIndex) {
		this.useIfIndex = useIfIndex;
	}

	public void setIndexingType(String indexingType) {
		this.indexingType = indexingType;
	}

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		ZalmeRioQueueJobDetails groupDetails = new ZalmeRioQueueJobDetails("indexingGroup_" + indexingType, "indexing", "Indexing of the logs (" + indexingType + ")");
		ZalmeRioQueueGroupJob group = new ZalmeRioQueueGroupJob(groupDetails);
		updateJobDefaults(group);
		ArrayList<ZalmeRioQueueJob> jobs = new ArrayList<ZalmeRioQueueJob>();
		LogsManager logsManager = LogsManager.getInstance();
		for (String logId : logsManager.getLogIds()) {
			ModuleMember member = logsManager.getModuleMember(logId);
			if (ModuleMember.PROXY_LOG_TYPE.equals(member.getLogType()) || (useIfIndex && !logsManager.getLogInfo(logId).isUseIndexing())) {
				continue;
			}
			ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("indexing_" + logId, "indexing", "Indexing of log " + logsManager.getLogInfo(logId).getLbmNameAndId());
			details.setObjectId(logId);
			details.setObjectType("Log");
			details.setExecuterClass(DefaultIndexingJobExecuter.class.getName());
			details.setExtraData(DefaultIndexingJobExecuter.INDEXING_TYPE, indexingType);
			details.setGroupJobId(groupDetails.getJobId());
			updateDetailsWithLog(details, logId);
			ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
			updateJobDefaults(job);
			jobs.add(job);
		}
		group.setJobsList(jobs);
		return group;
	}
}
