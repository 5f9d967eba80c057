/*
 * Runs the forwarding job of a log's collection policy (dataForwarding_<log id>, built by
 * ZalmeRioDataForwardingJobBuilder): the log's store data not forwarded yet is sent through the
 * enabled outputs of the policy, by the collection adapter and writers of the extended forwarding
 * job; where it has got to is kept in the log's forwarding directory. A log without committed data,
 * without a policy, or whose policy has no outputs, ends without error.
 */
package zalmerio.eye.data.forwarders;

import java.util.Arrays;

import com.zalmerio.logcollection.admin.helpers.LogCollectionAdminHelper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.extended.jobs.ExtendedDataForwarderExecuterRequest;
import zalmerio.eye.data.forwarders.extended.jobs.ExtendedDataForwarderJobExecuter;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;

public class DataForwardingJobExecuter extends ExtendedDataForwarderJobExecuter {

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		String lbmId = job.getDetails().getObjectId();
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		LogCollectionPolicy policy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logInfo.getLogCollectionPolicyId());
		if (!logInfo.hasDataCommit() || policy == null || policy.getDataForwardersWrappersArray().length == 0) {
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);
		}
		ExtendedDataForwarderExecuterRequest request = new ExtendedDataForwarderExecuterRequest();
		request.setLogId(lbmId);
		request.setProtocols(Arrays.asList(policy.getDataForwardersWrappersArray()));
		try {
			ca = createZalmerioCollectionAdapter(lbmId, policy, LogCollectionAdminHelper.createArchivingFileLocationInfo(lbmId, policy), request, null);
			AdapterCollectionRequest r = new AdapterCollectionRequest();
			r.setDirectory(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId).getAbsolutePath());
			r.setChId(lbmId);
			ca.setId("0");
			ca.init(r);
			ca.collect();
			return new ZalmeRioJobTaskResponse(ca.getStatus().isError() ? ZalmeRioJobTaskResponse.FAILURE : ZalmeRioJobTaskResponse.SUCCESS);
		} finally {
			dispose();
		}
	}
}
