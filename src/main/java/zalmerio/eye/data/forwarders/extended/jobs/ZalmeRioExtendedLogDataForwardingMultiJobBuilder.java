/*
 * Builds a group job that forwards one log's data through every extended forwarder attached to
 * that log. createZalmeRioQueueJob validates the log and creates the group job first, so that its
 * job id can be stamped as the group id on each child. It then delegates to createForwardersJobs0,
 * which runs one ZalmeRioExtendedLogDataForwardingJobBuilder per forwarder. createForwardersJobs
 * returns the same child jobs without any group id.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.util.ArrayList;
import java.util.Collection;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioExtendedLogDataForwardingMultiJobBuilder extends ZalmeRioMultiJobBuilder{
	
	
	protected String logId=null;
	
	
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		
		if (this.logId==null || this.logId.length()==0)
			throw new IllegalArgumentException("No log id was supplied");
		
		LogInfo logInfo=LogsManager.getInstance().getLogInfo(logId);
		
		if (logInfo==null)
			throw new IllegalArgumentException("Log doesn't exists for id "+this.logId);
		
		
		String name=logInfo.getLbmName();
		String pathToRoot=logInfo.getPathToRoot();
		if (pathToRoot!=null && pathToRoot.length()>0){
			name=pathToRoot;
		}
		
		ZalmeRioQueueJobDetails details=new ZalmeRioQueueJobDetails("dataForwarding_"+this.logId+"_group","dataForwarding","Data forwarding for log "+name+" ("+this.logId+")");
		ZalmeRioQueueGroupJob multiJob=new ZalmeRioQueueGroupJob(details);
		details.setShortJobName(name);
		details.setGroupJobId(getGroupId());
		
		String groupId=multiJob.getJobId();
		
		// Children are built only after the group job exists, because each child needs the group's
		// job id as its group id.
		ArrayList<ZalmeRioQueueJob> list=createForwardersJobs0(groupId);
		
		
		// When the log has no forwarders there is no job at all, and callers get null rather than
		// an empty group.
		if (list.size()==0)
			return null;
		
		updateJobDefaults(multiJob);
		multiJob.setJobsList(list);
		
		return multiJob; 
		
	}

	public ArrayList<ZalmeRioQueueJob> createForwardersJobs() throws Exception{
		
		return createForwardersJobs0(null);
	}
	
	protected ArrayList<ZalmeRioQueueJob> createForwardersJobs0(String groupId) throws Exception{
		
		ArrayList<ZalmeRioQueueJob> list=new ArrayList<ZalmeRioQueueJob>();
		
		Collection<ExtendedDataForwarder> extendedForwarders=ExtendedDataForwarderManager.getInstance().getExtendedForwardersByLogIdASAP(this.logId);
		
		for (ExtendedDataForwarder extendedForwarder:extendedForwarders){
			
			ZalmeRioExtendedLogDataForwardingJobBuilder builder=new ZalmeRioExtendedLogDataForwardingJobBuilder();
			builder.setLogId(this.logId);
			builder.setExtendedDataForwardingId(extendedForwarder.getId());
			
			if (groupId!=null)
				builder.setGroupId(groupId);
			
			// A zero or negative value is not passed on, which leaves the child builder's own
			// value in place.
			if (getStoreDataLastId()>0)
				builder.setStoreDataLastId(getStoreDataLastId());
			
			
			// User and level are copied so each child job carries the same settings as this
			// builder.
			builder.setUser(getUser());
			builder.setLevel(level);
			
			// A child whose forwarder id no longer resolves throws IllegalArgumentException, and
			// that aborts the whole list.
			ZalmeRioQueueJob job=builder.createZalmeRioQueueJob();
			
			if (job!=null)
				list.add(job);
			
		}

		return list;
	}


	public String getLogId() {
		return logId;
	}


	public void setLogId(String logId) {
		this.logId = logId;
	}
	


}
