/*
 * Builds a single queue job that forwards one log's data through one extended data forwarder.
 * createZalmeRioQueueJob checks that the log id is set and that the log and the forwarder both
 * resolve through their manager singletons. It then fills job details for display and grouping,
 * and packs an ExtendedDataForwarderExecuterRequest into the details under the key "request". The
 * job names ExtendedDataForwarderJobExecuter as its executer class, so the queue runs that class
 * with the request. Callers set logId and extendedDataForwardingId before calling
 * createZalmeRioQueueJob; forceReload is optional.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioExtendedLogDataForwardingJobBuilder extends ZalmeRioJobBuilder{
	
	
	protected String logId=null;
	protected String extendedDataForwardingId;
	/**
	 * Passed unchanged into the request; stays false unless setForceReload is called.
	 */
	protected boolean forceReload=false;
	
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		
		if (this.logId==null || this.logId.length()==0)
			throw new IllegalArgumentException("No log id was supplied");
		
		LogInfo logInfo=LogsManager.getInstance().getLogInfo(logId);
		
		if (logInfo==null)
			throw new IllegalArgumentException("Log doesn't exists for id "+this.logId);
		
		ExtendedDataForwarder extendedForwarder=ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(this.extendedDataForwardingId);
		
		if (extendedForwarder==null)
			throw new IllegalArgumentException("ExtendedForwarder doesn't exist for id "+this.extendedDataForwardingId);
		
		
		// The display name is the log's path to root when that is present and non-empty, otherwise
		// the value of getLbmName.
		String name=logInfo.getLbmName();
		String pathToRoot=logInfo.getPathToRoot();
		if (pathToRoot!=null && pathToRoot.length()>0){
			name=pathToRoot;
		}
		
		// The job id joins the log and forwarder ids, e.g. log L1 with forwarder F2 gives
		// dataForwarding_L1_F2, so one log and forwarder pair always yields the same id.
		ZalmeRioQueueJobDetails details=new ZalmeRioQueueJobDetails("dataForwarding_"+this.logId+"_"+this.extendedDataForwardingId,"dataForwarding","Data forwarding: "+extendedForwarder.getName()+" ("+this.extendedDataForwardingId+") for log "+name+" ("+this.logId+")");
		details.setShortJobName(name);
		details.setObjectId(this.logId);
		details.setObjectType("Log");
		updateDetailsWithLog(details, this.logId);
		
		ExtendedDataForwarderExecuterRequest request=new ExtendedDataForwarderExecuterRequest();
		request.setLogId(this.logId);
		request.setExternalDataForwarderId(this.extendedDataForwardingId);
		request.setForceReload(this.forceReload);
		request.setStoreDataLastId(getStoreDataLastId());
		
		// Starts as an empty list so the request gets an empty list, not null, when the forwarder
		// has no outputs.
		List<DataForwarderWrapper> forwarderProtocols=new ArrayList<DataForwarderWrapper>();
		
		if (extendedForwarder.getOutputs()!=null){
			
			// Each output is cast to ExtendedDataForwarderOutputDataForwarderWrapper to reach its
			// DataForwarderWrapper, so an output of any other type throws ClassCastException here.
			forwarderProtocols=extendedForwarder.getOutputs()
				.stream()
				.map(output->((ExtendedDataForwarderOutputDataForwarderWrapper)output).getDataForwarderWrapper())
				.collect(Collectors.toList());
		}
		
		
		request.setProtocols(forwarderProtocols);
		details.setExtraData("request", request);
		details.setExecuterClass(ExtendedDataForwarderJobExecuter.class.getName());
		details.setGroupJobId(getGroupId());
		ZalmeRioQueueJob job=new ZalmeRioQueueJob(details);
		
		// Defaults are applied to the finished job, after all details and the request are in
		// place.
		updateJobDefaults(job);
		return job; 
		
	}


	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}
	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}


	public String getExtendedDataForwardingId() {
		return extendedDataForwardingId;
	}


	public void setExtendedDataForwardingId(String extendedDataForwardingId) {
		this.extendedDataForwardingId = extendedDataForwardingId;
	}
	


}
