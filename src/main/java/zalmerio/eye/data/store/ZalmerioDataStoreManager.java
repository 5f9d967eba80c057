/*
 * Where the node's log store lies: <data.store.directory>/<log id>/ (default data/store/ under the
 * home folder) holds a log's data files with their block indices, and the forwarding state of the
 * log: forwarding/ for the log's collection policy, forwarders/<forwarder id>/ per extended
 * forwarder. The store's collection queues the collection job of each log of files at start and
 * every data.store.collection.interval ms, and hands each commit to the log's data handler.
 */
package zalmerio.eye.data.store;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.store.log.LogDataCollectionJobExecuter;
import zalmerio.eye.data.store.log.LogDataHandler;
import zalmerio.eye.data.store.log.LogDataHandlerRequest;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmerioDataStoreManager {
	private static ZalmerioDataStoreManager instance;

	protected ConcurrentHashMap<String, LogDataHandler> logDataHandlers = new ConcurrentHashMap<String, LogDataHandler>();

	public static synchronized ZalmerioDataStoreManager getInstance() {
		if (instance == null) {
			instance = new ZalmerioDataStoreManager();
		}
		return instance;
	}

	public File getStoreDirectory() {
		File dir = new File(Configuration.getInstance().getPropertiesManager().getProperty("data.store.directory", "data/store/"));
		return dir.isAbsolute() ? dir : new File(Configuration.ZALMERIO_ROOT_PATH, dir.getPath());
	}

	public File getLogStoreDirectory(String lbmId) {
		return new File(getStoreDirectory(), lbmId);
	}

	public File getZalmerioLogDataForwardingDirectory(String lbmId) {
		return new File(getLogStoreDirectory(lbmId), "forwarding");
	}

	public File getZalmerioLogDataForwardingDirectory(String lbmId, String forwarderId) {
		return new File(new File(getLogStoreDirectory(lbmId), "forwarders"), forwarderId);
	}

	/**
	 * Queues the collection jobs now, then every data.store.collection.interval ms (default 10000).
	 */
	public void startCollection() {
		long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.collection.interval", 10000);
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "store-collection");
			thread.setDaemon(true);
			return thread;
		}).scheduleWithFixedDelay(() -> {
			try {
				addCollectionJobs();
			} catch (Exception e) {
				// a failed run must not stop the following ones
				e.printStackTrace();
			}
		}, 0, interval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Queues job collection_<log id> for each of the node's logs of files.
	 */
	public void addCollectionJobs() {
		LogsManager logsManager = LogsManager.getInstance();
		for (String lbmId : logsManager.getLogIds()) {
			LogBrowsingManager lbm = logsManager.getLogBrowserManager(lbmId);
			if (lbm != null && lbm.getLinearDataBuilder().getLinearDataSource() instanceof MultiFilesDataSource) {
				ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("collection_" + lbmId, "collection", "Collection of log " + logsManager.getLogInfo(lbmId).getLbmNameAndId());
				details.setObjectId(lbmId);
				details.setObjectType("Log");
				details.setExecuterClass(LogDataCollectionJobExecuter.class.getName());
				ZalmeRioJobsManager.getInstance().addJob(new ZalmeRioQueueJob(details));
			}
		}
	}

	/**
	 * Hands a commit of a log's data, made by the collection job, to the log's data handler (made
	 * at the log's first commit), which records it and queues the work on the new data.
	 */
	public void commitLogData(String lbmId, DataCommit dataCommit, ZalmeRioQueueJob collectionJob) {
		LogDataHandler handler = logDataHandlers.computeIfAbsent(lbmId, id -> {
			LogDataHandler logDataHandler = new LogDataHandler(id);
			logDataHandler.setLogDataInfo(new LogDataInfo());
			logDataHandler.setJobLevel(collectionJob.getJobLevel());
			logDataHandler.setJobPriority(collectionJob.getExecutionPolicy().getPriority());
			return logDataHandler;
		});
		handler.setCollectionJob(collectionJob);
		handler.process(new LogDataHandlerRequest(dataCommit, new DataCommit.DataCommitSaveResponse(), true, true, true, true));
	}
}
