/*
 * Builds the group job that runs one extended forwarder now over each of its logs: group job
 * dataForwarding_<forwarder id>_group with one dataForwarding_<log>_<forwarder> job per log; null
 * when the forwarder is unknown or has no logs.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.ArrayList;

import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioExtendedDataForwardingMultiJobBuilder extends ZalmeRioMultiJobBuilder {
	protected String extendedDataForwarderId;
	/**
	 * Copied into every per-log builder, so each job of the group shares one reload setting.
	 */
	protected boolean forceReload = false;

	public ZalmeRioExtendedDataForwardingMultiJobBuilder(String extendedDataForwarderId) {
		this.extendedDataForwarderId = extendedDataForwarderId;
	}

	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		// The first call to getInstance loads the forwarders file; an unknown id gives null here.
		ExtendedDataForwarder forwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(extendedDataForwarderId);
		if (forwarder == null || forwarder.getLogIds().isEmpty()) {
			return null;
		}
		// For forwarder id "fw1" named "Nightly" the group job id is "dataForwarding_fw1_group"
		// and its description "Data forwarding: Nightly (fw1)".
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataForwarding_" + extendedDataForwarderId + "_group", "dataForwarding", "Data forwarding: " + forwarder.getName() + " (" + extendedDataForwarderId + ")");
		details.setShortJobName(forwarder.getName());
		// Ties this group job to the builder's own group id.
		details.setGroupJobId(getGroupId());
		ZalmeRioQueueGroupJob groupJob = new ZalmeRioQueueGroupJob(details);
		ArrayList<ZalmeRioQueueJob> jobs = new ArrayList<ZalmeRioQueueJob>();
		for (String logId : forwarder.getLogIds()) {
			ZalmeRioExtendedLogDataForwardingJobBuilder builder = new ZalmeRioExtendedLogDataForwardingJobBuilder();
			builder.setLogId(logId);
			builder.setExtendedDataForwardingId(extendedDataForwarderId);
			builder.setForceReload(forceReload);
			// Each per-log job points at the group job's id, which is why the group job is built
			// before the loop.
			builder.setGroupId(groupJob.getJobId());
			builder.setUser(getUser());
			builder.setLevel(level);
			// One job per log id in the forwarder's order; a log listed twice gives two jobs.
			jobs.add(builder.createZalmeRioQueueJob());
		}
		updateJobDefaults(groupJob);
		// The list is attached only after every per-log job has been built.
		groupJob.setJobsList(jobs);
		return groupJob;
	}
}
