/*
 * Queues data forwarding jobs for a log after its collection, choosing between a legacy single-job
 * builder and an extended multi-job builder, and can also queue one job for a single extended
 * forwarder by id. Each entry point first checks whether the log id names a listener; if so it
 * recurses once per log of that listener. Otherwise it checks that the log's collection policy, or
 * on the extended path an extended forwarder registered for the log, has forwarders before
 * building. Builders get the log id, user and a CPU limit from configuration, and every built job
 * goes to the shared jobs manager. Build or queue failures are logged, never thrown to the caller.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.jobs.ZalmeRioExtendedDataForwardingMultiJobBuilder;
import zalmerio.eye.data.forwarders.extended.jobs.ZalmeRioExtendedLogDataForwardingMultiJobBuilder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataForwardingJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;

public class DataForwardersHelper {

	protected static final Logger log=Logger.getLogger(DataForwardersHelper.class);

	/**
	 * Both flags are read once when the class loads, so later changes to these properties are not
	 * seen here; either one being true makes extended forwarding jobs prefer the worker that ran
	 * the collection job.
	 */
	protected static final boolean useStickyJobAllocation=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.useStickyJobAllocation",false);
	protected static final boolean useDataForwarderStickyJobAllocation=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.dataforwarder.useStickyJobAllocation",false);

	public static void addDataForwardingJob(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user,int jobLevel, int jobPriority) {
		// -1 means no known last data id; this value only reaches addDataForwardingJob0New, since
		// the legacy builder never receives it.
		addDataForwardingJob(collectionJob,lbmId,user,jobLevel,jobPriority,-1);
	}

	public static void addDataForwardingJob(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user,int jobLevel, int jobPriority, long dataLastId) {
		// Read on every call, so the switch applies without reloading the class; when true the
		// extended path runs first and control then still continues into the checks below, so the
		// legacy job can be queued as well.
		boolean useNewExtendedForwarders=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("extended.data.forwarders.enabled",false);
		if (useNewExtendedForwarders) {
			addDataForwardingJobNew(collectionJob,lbmId,user,jobLevel,jobPriority,dataLastId);
		}
		// Listener ids are recognised only by their text, a "*internal" prefix plus "listener"
		// anywhere in the id; lbmId must be non-null or startsWith throws.
		if(lbmId.startsWith("*internal") && lbmId.contains("listener")){
			// Defaults to true, so the per-log fan-out below happens unless this property is set
			// to false.
			boolean checkForMissingDataForwarders=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listener.checkgForMissingDataForwarding",true);
			if(!checkForMissingDataForwarders) {
				return;
			}
			// Listener case: no forwarding job is added for the listener itself, but for each of its logs.
			ListenersManager listenersManager=ListenersManager.getInstance();
			ListenerAccountLogInfo listenerAccountLogInfo=listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
			if(listenerAccountLogInfo!=null) {
				String listenerAccountInfoId=listenerAccountLogInfo.getListenerAccountInfoId();
				if (listenerAccountInfoId!=null) {
					HashMap<String, ListenerLogInfo> listenerLogs=listenersManager.getListenerLogs(listenerAccountInfoId);
					if(listenerLogs!=null) {
						// Get the logId of each log associated to this listener and create a data forwarding job for each one
						String listenerLbmId=null;
						Collection<ListenerLogInfo> listenerLogsIds = listenerLogs.values();
						for(Iterator<ListenerLogInfo> it = listenerLogsIds.iterator(); it.hasNext();){
							ListenerLogInfo listenerLogInfo=it.next();
							listenerLbmId=listenerLogInfo.getLogId();
							// Each listener log re-enters this method through the five-argument
							// overload with dataLastId -1, so it gets the same switch and policy
							// checks as any other log.
							addDataForwardingJob(collectionJob,listenerLbmId,user,jobLevel,jobPriority);
						}
					}
				}
			}
		}else{
			// The legacy path skips the job only when the log has a policy id whose policy is
			// missing or has no wrappers; an unknown log or a log without a policy id still gets a
			// job, e.g. an lbmId with no LogInfo goes straight to addDataForwardingJob0.
			LogInfo logInfo=LogsManager.getInstance().getLogInfo(lbmId);
			if (logInfo!=null) {
				String logCollectionPolicyId=logInfo.getLogCollectionPolicyId();
				if (logCollectionPolicyId!=null) {
					LogCollectionPolicy logCollectionPolicy=LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
					if (logCollectionPolicy==null) {
						// The assigned policy was not found: nothing to forward
						return;
					}
					DataForwarderWrapper[] dataForwarderWrappers=logCollectionPolicy.getDataForwardersWrappersArray();
					if (dataForwarderWrappers==null || dataForwarderWrappers.length==0) {
						return;
					}
				}
			}
			addDataForwardingJob0(collectionJob,lbmId,user,jobLevel,jobPriority);
		}
	}

	protected static void addDataForwardingJob0(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user,int jobLevel, int jobPriority) {
		ZalmeRioDataForwardingJobBuilder dataForwardingJobBuilder=new ZalmeRioDataForwardingJobBuilder();
		dataForwardingJobBuilder.setLogId(lbmId);
		dataForwardingJobBuilder.setUser(user);
		// The general cpuLimit property wins; only when it is -1 is linearRecords.cpuLimit tried,
		// e.g. cpuLimit unset and linearRecords.cpuLimit=0.5 gives the builder 0.5, while both
		// unset passes -1 through.
		double cpuLimit=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
		if(cpuLimit==-1) {
			cpuLimit=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		dataForwardingJobBuilder.setCpuLimit(cpuLimit);
		try {
			ZalmeRioQueueJob dataForwardingJob=dataForwardingJobBuilder.createZalmeRioQueueJob();
			int defaultJobLevel=jobLevel;
			// Only a positive level overrides the built job's level; 0 or a negative value keeps
			// whatever the builder set.
			if(defaultJobLevel>0) {
				dataForwardingJob.setJobLevel(defaultJobLevel);
			}
			ZalmeRioJobsManager.getInstance().addJob(dataForwardingJob);
		} catch (Exception e) {
			log.error("Failed to add data forwarding job for log " + lbmId,e);
		}
	}

	// EXTENDED FORWARDERS

	public static void addDataForwardingJobNew(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user,int jobLevel, int jobPriority) {
		addDataForwardingJobNew(collectionJob,lbmId,user,jobLevel,jobPriority,-1);
	}

	public static void addDataForwardingJobNew(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user,int jobLevel, int jobPriority, long dataLastId) {
		// Same text-based listener detection as the legacy path.
		if(lbmId.startsWith("*internal") && lbmId.contains("listener")){
			boolean checkForMissingDataForwarders=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listener.checkgForMissingDataForwarding",true);
			if(!checkForMissingDataForwarders) {
				return;
			}
			// Listener case: no forwarding job is added for the listener itself, but for each of its logs.
			ListenersManager listenersManager=ListenersManager.getInstance();
			ListenerAccountLogInfo listenerAccountLogInfo=listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
			if(listenerAccountLogInfo!=null) {
				String listenerAccountInfoId=listenerAccountLogInfo.getListenerAccountInfoId();
				if (listenerAccountInfoId!=null) {
					HashMap<String, ListenerLogInfo> listenerLogs=listenersManager.getListenerLogs(listenerAccountInfoId);
					if(listenerLogs!=null) {
						// Get the logId of each log associated to this listener and create a data forwarding job for each one
						String listenerLbmId=null;
						Collection<ListenerLogInfo> listenerLogsIds = listenerLogs.values();
						for(Iterator<ListenerLogInfo> it = listenerLogsIds.iterator(); it.hasNext();){
							ListenerLogInfo listenerLogInfo=it.next();
							listenerLbmId=listenerLogInfo.getLogId();
							// Listener logs are dispatched through addDataForwardingJob rather
							// than this overload, so each one passes the configuration switch
							// again and may receive both kinds of job.
							addDataForwardingJob(collectionJob,listenerLbmId,user,jobLevel,jobPriority);
						}
					}
				}
			}
		}else{
			// Unlike the legacy path, a job is queued only when forwarders are positively found,
			// so an unknown log or one without a policy gets nothing unless an extended forwarder
			// is registered for its id.
			boolean hasForwarders=false;
			LogInfo logInfo=LogsManager.getInstance().getLogInfo(lbmId);
			if (logInfo!=null) {
				String logCollectionPolicyId=logInfo.getLogCollectionPolicyId();
				if (logCollectionPolicyId!=null) {
					LogCollectionPolicy logCollectionPolicy=LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
					if (logCollectionPolicy!=null) {
						DataForwarderWrapper[] dataForwarderWrappers=logCollectionPolicy.getDataForwardersWrappersArray();
						if (ArrayUtils.isNotEmpty(dataForwarderWrappers)) {
							hasForwarders=true;
						}
					}
				}
			}
			if(!hasForwarders) {
				// The extended forwarder manager is only consulted when the policy has no
				// wrappers.
				Collection<ExtendedDataForwarder> extendedForwardersById=ExtendedDataForwarderManager.getInstance().getExtendedForwardersByLogId(lbmId, true);
				hasForwarders=CollectionUtils.isNotEmpty(extendedForwardersById);
			}
			if (!hasForwarders) {
				return;
			}				
			addDataForwardingJob0New(collectionJob,lbmId,user,jobLevel,jobPriority,dataLastId);
		}
	}

	protected static void addDataForwardingJob0New(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user,int jobLevel, int jobPriority, long dataLastId) {
		ZalmeRioExtendedLogDataForwardingMultiJobBuilder extendedDataForwardingMultiJobBuilder=new ZalmeRioExtendedLogDataForwardingMultiJobBuilder();
		extendedDataForwardingMultiJobBuilder.setLogId(lbmId);
		extendedDataForwardingMultiJobBuilder.setUser(user);
		double cpuLimit=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
		if(cpuLimit==-1) {
			cpuLimit=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		extendedDataForwardingMultiJobBuilder.setCpuLimit(cpuLimit);
		try {
			// Under dynamic allocation, -2 asks for the log's stored last commit id; it is handed
			// to the builder only when positive, e.g. a commit id of 0 sets nothing, and an
			// unknown log turns it into -1. Any other dataLastId value is never given to the
			// builder here.
			if(Configuration.getInstance().isDynamicAllocation() && dataLastId==-2) {
				LogInfo logInfo=LogsManager.getInstance().getLogInfo(lbmId);
				if(logInfo!=null) {
					dataLastId=logInfo.getStoreLastCommitId();
					if(dataLastId>0) {
						extendedDataForwardingMultiJobBuilder.setStoreDataLastId(dataLastId);
					}
				}else {
					dataLastId=-1;
				}
			}
			// One builder can yield several jobs; a null or empty list queues nothing.
			ArrayList<ZalmeRioQueueJob> forwardersJobs=extendedDataForwardingMultiJobBuilder.createForwardersJobs();
			if(CollectionUtils.isNotEmpty(forwardersJobs)) {
				int defaultJobLevel=jobLevel;	
				for (ZalmeRioQueueJob forwardersJob:forwardersJobs) {
					if(forwardersJob!=null) {
						// Same rule as the legacy path: only a positive level is applied.
						if (defaultJobLevel>0) {
							forwardersJob.setJobLevel(defaultJobLevel);
						}
					}
					// Setting the collection job's worker as preferred keeps forwarding on the
					// worker that collected the data; it needs a non-null collection job and one
					// of the sticky flags.
					if(collectionJob!=null && (useStickyJobAllocation || useDataForwarderStickyJobAllocation)) {
						forwardersJob.setPreferredWorkerId(collectionJob.getWorkerId());
					}
					if(forwardersJob!=null) {
						ZalmeRioJobsManager.getInstance().addJob(forwardersJob);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to add data forwarding job for log " + lbmId,e);
		}
	}

	public static void runForwardingForOneExtendedForwarder(String extendedDataForwarderId) {
		// Defaults to no reload of forwarder definitions.
		runForwardingForOneExtendedForwarder(extendedDataForwarderId, false);
	}

	public static void runForwardingForOneExtendedForwarder(String extendedDataForwarderId, boolean forceReload) {
		if(extendedDataForwarderId!=null) {
			if(forceReload) {
				// Refreshes the manager's forwarder definitions before the lookup, so a forwarder
				// saved just before can be found; the same flag is then passed to the builder.
				ExtendedDataForwarderManager.getInstance().checkForChanged(true);
			}
			ExtendedDataForwarder extendedForwarder=ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(extendedDataForwarderId);
			// An id that matches no forwarder does nothing and logs nothing; only a null id is
			// logged below.
			if(extendedForwarder!=null) {
				try {
					ZalmeRioExtendedDataForwardingMultiJobBuilder builder = new ZalmeRioExtendedDataForwardingMultiJobBuilder(extendedDataForwarderId);
					builder.setForceReload(forceReload);
					ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
					// The builder may return null, in which case nothing is queued.
					if(job!=null) {
						ZalmeRioJobsManager.getInstance().addJob(job);
					}
				} catch (Exception e) {
					log.error("Failed to add extended data forwarding job " + extendedForwarder.getName() + " (" + extendedDataForwarderId + ")",e);
				}
			}
		}else {
			log.error("Failed to add extended data forwarding job. extendedDataForwarderId is null");
		}
	}

}
