/*
 * Handles requests for one log after its data is collected. It records the newest data commit in
 * the log's data info, reports it to the cluster, and queues follow-up jobs for indexing,
 * dashboard computation, data consumers and forwarding. process is the one synchronized entry
 * point and drives the other methods. The setters for user, level, priority, rerun flag and
 * collection job must be called before process, because every job it queues reads them. A static
 * dashboard query, built once from configuration, is shared by all dashboard jobs.
 */
package zalmerio.eye.data.store.log;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.consumers.DataConsumerHelper;
import zalmerio.eye.data.forwarders.DataForwardersHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataHandler;
import zalmerio.eye.data.store.ZalmerioDataHandlerRequest;
import zalmerio.eye.data.store.ZalmerioDataHandlerResponse;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardJobLogBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.LogFileDataCommitWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateLogDataInfoProducerHandler;

public class LogDataHandler extends ZalmerioDataHandler {
	protected static final Logger log = Logger.getLogger(LogDataHandler.class);
	
	protected String lbmId;
	/**
	 * Holds the last data commit; when null, updateLogDataInfo skips the local update but still
	 * reports to the cluster.
	 */
	protected LogDataInfo logDataInfo;
	
	protected ZalmerioUser jobUser;
	protected int jobLevel;
	protected int jobPriority;
	
	/**
	 * When set, the first processed request removes the log's earlier index, analytics or consumer
	 * output before queuing new jobs.
	 */
	protected boolean isRerunDataConsumers = false;
	/**
	 * Passed as the parent job to the indexing and forwarding helpers; null unless
	 * setCollectionJob is called.
	 */
	protected ZalmeRioQueueJob collectionJob = null;
	/**
	 * Stays true until the first LogDataHandlerRequest is processed, so rerun cleanup happens at
	 * most once per handler.
	 */
	protected boolean firstTime = true;
	
	/**
	 * Built once in the static block and shared by every dashboard job of every handler;
	 * configuration changes after class load are not seen.
	 */
	public static ComputationQuery COMPUTATION_QUERY;
	
	/**
	 * Read once at class load, defaulting to true; gates the priority raise in addDashboardJob.
	 */
	protected static boolean ALLOW_ANALYTICS_JOB_HIGH_PRIORITY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.allowAnalyticsJobHighPriority", true);
	
	static {
		COMPUTATION_QUERY = createDashboardQuery();
	}

	public LogDataHandler(String lbmId) {
		// Only the id is set; data info, user, level, priority and collection job keep their
		// defaults until their setters are called.
		this.lbmId = lbmId;
	}
	
	@Override
	public synchronized ZalmerioDataHandlerResponse process(ZalmerioDataHandlerRequest request) {
		if (request instanceof LogDataHandlerRequest) {
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			LogDataHandlerRequest logDataHandlerRequest = (LogDataHandlerRequest)request;			
			
			boolean updateLogDataInfo = logDataHandlerRequest.isUpdateLogDataInfo();
			boolean runIndexing = logDataHandlerRequest.isRunIndexing() && logInfo.isUseIndexing();
			boolean runAnalytics = logDataHandlerRequest.isRunAnalytics() && (logInfo.isUseAnalytics() || SiteManagment.getInstance().getZalmerioManagment().isDashboardNeedToRun());
			boolean runDataConsumer = logDataHandlerRequest.isRunDataConsumer() && logInfo.isUseDataConsumer();
			
			if (updateLogDataInfo) {
				updateLogDataInfo(logDataHandlerRequest);
			}
			if (runIndexing) {
				if (firstTime && isRerunDataConsumers()) {
					LogDataStoreHelper.removeLogIndex(getLbmId());
				}
				addIndexingJob();
			}
			if (runAnalytics) {
				if (firstTime && isRerunDataConsumers()) {
					LogDataStoreHelper.removeLogAnalytics(getLbmId());
				}
				addDashboardJob();
			}
			if (runDataConsumer) {
				if (firstTime && isRerunDataConsumers()) {
					LogDataStoreHelper.removeLogDataConsumer(getLbmId());
					LogDataStoreHelper.removeDataForwardConsumer(getLbmId());
				}				
				addDataConsumerJob();
			}
			
			// Forwarding is queued on every request of this type, whatever its flags, and has no
			// cleanup step.
			addDataForwardingJob();

			// Cleared only here, so a request of another type leaves the first-time cleanup
			// pending.
			firstTime = false;
		}
		return null;
	}
	
	protected void addDataForwardingJob() {
		DataForwardersHelper.addDataForwardingJob(getCollectionJob(), getLbmId(), getJobUser(), getJobLevel(), getJobPriority(), -2);
	}
	
	/**
	 * Returns at once when the request carries no commit. Otherwise the local update needs
	 * logDataInfo, while the cluster update runs either way.
	 */
	protected void updateLogDataInfo(LogDataHandlerRequest request) {		
		DataCommit dataCommit = request.getDataCommit();
		DataCommit.DataCommitSaveResponse dataCommitSaveResponse = request.getDataCommitSaveResponse();
		
		if (dataCommit == null) {
			return;
		}
		
		if (logDataInfo != null) {
			// Must run before setLastDataCommit below, because updateDataCommit reads the previous
			// last commit to reuse its loaded block infos.
			updateDataCommit(dataCommit);
			
			logDataInfo.setLastDataCommit(dataCommit);
			
			LogManager logManager =	LogsManager.getInstance().getLogManager(lbmId);
			LogInfo logInfo = logManager.getLogInfo();
			if (logInfo != null) {
				// Pushes the updated info to the log's LogInfo; skipped when the manager holds
				// none.
				logInfo.updateLogDataInfo(logDataInfo);
			}
		}	
		
		updateClusterActivity(dataCommit, dataCommitSaveResponse);
	}
	
	protected void updateClusterActivity(DataCommit dataCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
		// Only file-based commits are sent, and only in cluster mode. The message wraps the commit
		// together with its save response and this handler's data info.
		if (Configuration.getInstance().isCluster() && dataCommit instanceof LogFileDataCommit) {
			LogFileDataCommit logFileDataCommit = (LogFileDataCommit)dataCommit;
			LogFileDataCommitWrapper dataCommitWrapper = new LogFileDataCommitWrapper(lbmId, logDataInfo, logFileDataCommit, dataCommitSaveResponse);
			UpdateLogDataInfoProducerHandler producerHandler = new UpdateLogDataInfoProducerHandler(dataCommitWrapper);
			ZalmeRioMessage message = producerHandler.getMessageRequest();
			ClusterMessagingManager.getInstance().sendMessage(message);
		}
	}
	
	/**
	 * Prepares an incoming commit to become the last commit. The commit is pointed at a clone of
	 * its files info, and all the work below is done on that clone. Store files whose block infos
	 * are loaded have replaceDetailedFileBlockInfos called on them. Files not loaded take the
	 * loaded block info of the same-named file in the previous commit, but only when
	 * storeFileInfoEquals matches the two.
	 */
	protected void updateDataCommit(DataCommit dataCommit) {
		DataCommit logDataInfoDataCommit = logDataInfo.getLastDataCommit();			
		StoreFilesInfo logDataInfoStoreFilesInfo = null;
		if (logDataInfoDataCommit != null) {
			ZalmerioDataInfo zalmerioDataInfo =	logDataInfoDataCommit.getDataInfo();
			if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
				ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
				logDataInfoStoreFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			}				
		}
		
		ZalmerioDataInfo zalmerioDataInfo =	dataCommit.getDataInfo();
		if (zalmerioDataInfo instanceof ZalmerioFilesInfo) {
			ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo) zalmerioDataInfo.clone();
			dataCommit.setDataInfo(zalmerioFilesInfo);
			StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			if (storeFilesInfo != null) {
				StoreFileInfo[] storeFileInfos =  storeFilesInfo.getAllStoreFileInfos();
				if (storeFileInfos != null) {
					for (int i = 0; i < storeFileInfos.length; i++) {
						StoreFileInfo storeFileInfo = storeFileInfos[i];
						
						if (storeFileInfo.isFilesBlocksInfoLoaded() && storeFileInfo.getFileBlocksInfo() != null) {
							storeFileInfo.replaceDetailedFileBlockInfos();
						} else if (logDataInfoStoreFilesInfo != null) {
							StoreFileInfo logDataInfoStoreFileInfo = logDataInfoStoreFilesInfo.getStoreFileInfo(storeFileInfo.getFileName());
							// Example: the previous commit loaded blocks for file a, and the new
							// commit lists a unloaded with equal info. The new entry then shares
							// that block info object and is marked loaded.
							if (logDataInfoStoreFileInfo != null && storeFileInfo.storeFileInfoEquals(logDataInfoStoreFileInfo)) {
								if (logDataInfoStoreFileInfo.isFilesBlocksInfoLoaded()) {
									storeFileInfo.setFileBlocksInfo(logDataInfoStoreFileInfo.getFileBlocksInfo());
									storeFileInfo.setFilesBlocksInfoLoaded(true);
								}
							}
						}
					}
				}
			}
		}
	}
		
	protected void addIndexingJob() {
		DefaultIndexingHelper.addIndexingJob(getCollectionJob(), getLbmId(), getJobUser(), getJobLevel(), getJobPriority(), -2);
	}
	
	/**
	 * Builds and queues one dashboard job for the log with the shared query. Any failure is logged
	 * and the job is skipped, and process still goes on to queue the other jobs.
	 */
	protected void addDashboardJob() {
		ModuleMember member;
		try {
			member = SiteManagment.getInstance().getModuleMember(getLbmId());
		} catch (Exception e) {
			log.error("Failed to create dashboard job - failed to get module member form " + getLbmId(), e);
			return;
		}
		
		// A lookup that returns null without throwing is handled the same way.
		if (member == null) {
			log.error("Failed to create dashboard job - module member form " + getLbmId() + " is null");
			return;
		}
		
		ZalmeRioDashboardJobLogBuilder dashboardJobBuilder = new ZalmeRioDashboardJobLogBuilder();
		dashboardJobBuilder.setLogId(getLbmId());
		dashboardJobBuilder.setQuery(COMPUTATION_QUERY);
		dashboardJobBuilder.setUser(getJobUser());
		
		// Example: with cpuLimit unset and linearRecords.cpuLimit set to 50, the job gets 50; with
		// neither set, it gets -1.
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
		if (cpuLimit == -1) {
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		dashboardJobBuilder.setCpuLimit(cpuLimit);
					
		try {
			ZalmeRioQueueJob dashboardJob = dashboardJobBuilder.createZalmeRioQueueJob();
			
			int jobLevel = getJobLevel();
			// A level of 0 or less keeps the builder's own level.
			if (jobLevel > 0) {
				dashboardJob.setJobLevel(jobLevel);
			}
			
			// The raise to 3 needs the flag on, a handler priority of 0 and an execution policy on
			// the job. Any other handler priority is not applied to the dashboard job.
			if (ALLOW_ANALYTICS_JOB_HIGH_PRIORITY) {
				int dashboardPriority = getJobPriority();
				// raise the dashboard job priority when no job priority was set
				if (dashboardPriority == 0) {
					JobExecutionPolicy policy = dashboardJob.getExecutionPolicy();
					if (policy != null) {
						policy.setPriority(3);
					}
				}
			}
			
			ZalmeRioJobsManager.getInstance().addJob(dashboardJob);
		} catch (Exception e) {
			log.error("Failed to add dashboard job after store collection of log " + getLbmId(), e);
		}
	}
	
	protected void addDataConsumerJob() {
		// Unlike the indexing and forwarding jobs, no collection job is passed here.
		DataConsumerHelper.addDataConsumerJob(null, getLbmId(), getJobUser(), getJobLevel(), getJobPriority(), -2);
		
	}
	
	/**
	 * Steps default to 300000 and each run flag defaults to true; the merge settings come from
	 * ComputationConfiguration rather than from properties.
	 */
	protected static ComputationQuery createDashboardQuery() {
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		ComputationQuery query = new ComputationQuery();
				
		long steps = propertyMgr.getPropertyAsLong("dashboard.defaultSteps", 300000);
		query.setSteps(steps);
		
		query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
		query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
		query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
		query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));
		
		ComputationConfiguration compConf = ComputationConfiguration.getInstance();
		query.setMergeHourResults(compConf.isMergeHourResults());
		query.setMergeDayResults(compConf.isMergeDayResults());
		
		return query;
	}
	
	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public LogDataInfo getLogDataInfo() {
		return logDataInfo;
	}

	public void setLogDataInfo(LogDataInfo logDataInfo) {
		this.logDataInfo = logDataInfo;
	}

	public ZalmerioUser getJobUser() {
		return jobUser;
	}

	public void setJobUser(ZalmerioUser jobUser) {
		this.jobUser = jobUser;
	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public int getJobPriority() {
		return jobPriority;
	}

	public void setJobPriority(int jobPriority) {
		this.jobPriority = jobPriority;
	}

	public boolean isRerunDataConsumers() {
		return isRerunDataConsumers;
	}

	/**
	 * process reads this together with firstTime, so setting it after the first request no longer
	 * triggers cleanup.
	 */
	public void setRerunDataConsumers(boolean isRerunDataConsumers) {
		this.isRerunDataConsumers = isRerunDataConsumers;
	}

	public ZalmeRioQueueJob getCollectionJob() {
		return collectionJob;
	}

	public void setCollectionJob(ZalmeRioQueueJob collectionJob) {
		this.collectionJob = collectionJob;
	}
		
}
