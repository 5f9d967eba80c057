/*
 * Syncs the directories of one source node into the repository. For each directory it runs a
 * SyncLogsDirectoryRunner (the walk, on its own thread; for a node's remote account, on that node
 * through the message "syncLogsDirectory") and takes the file results it queues:
 * the bytes of new and updated files are written at their positions into
 * <repository>/<node repository folder>/<directory repository folder>/<relative path>, deleted
 * and failed files are recorded in the status, checksums of the source are compared with the
 * repository copy (a mismatch is kept in getChecksumErrors() and the file is copied again on the
 * next run). The files' meta is applied when the walk is over and saved with the checksum report
 * in the node cache folder (<task cache folder>/<node key>/). A "fullscan" marker there (written
 * by the retention cleaner) or scan type 0 makes the run forget the files whose repository copy
 * is gone, so they are copied again while still selected.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.api.APIMessagingUtil;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

@Getter
@Setter
public class SyncLogsNodeRunner implements ResourceConsumer, Serializable {
	private static final long serialVersionUID = 1L;

	protected static final Logger log = Logger.getLogger(SyncLogsNodeRunner.class);

	public static final String FULL_SCAN_FILE_NAME = "fullscan";

	protected SyncLogsNodeConfiguration config;
	protected SyncLogsRepositoryConfiguration repositoryConfig;
	protected File cacheDirectory;
	protected String jobId;
	protected String jobName;
	@JsonIgnore
	protected transient JobStatus status = new JobStatus();
	/** 0: full scan. */
	protected int scanDefaultType = 1;
	protected boolean recreateData = false;
	protected boolean checksumUpdate = false;
	protected boolean disableScanRepositoryLogs = true;

	@JsonIgnore
	protected transient File nodeCacheDirectory;
	@JsonIgnore
	protected transient File nodeRepositoryDirectory;
	protected ArrayList<String> checksumErrors = new ArrayList<String>();
	protected ArrayList<String> deletedFiles = new ArrayList<String>();
	protected ArrayList<String> errors = new ArrayList<String>();
	@JsonIgnore
	protected transient volatile SyncLogsDirectoryRunner currentRunner;
	protected volatile boolean stopped = false;

	/** Works out the node's cache and repository folders; call after the setters. */
	public void init() {
		String nodeKey = SyncLogsHelper.getNodeCacheDirectory(jobId, config).getName();
		nodeCacheDirectory = new File(cacheDirectory, nodeKey);
		String repositoryDirectory = repositoryConfig == null ? null : repositoryConfig.getRepositoryDirectory();
		File repository = new File(StringUtil.isEmpty(repositoryDirectory) ? "." : repositoryDirectory).getAbsoluteFile();
		String nodeDirectory = SyncLogsHelper.getUpdateRepositoryDirectory(config);
		nodeRepositoryDirectory = StringUtil.isEmpty(nodeDirectory) ? repository : new File(repository, nodeDirectory);
		File fullScanFile = new File(nodeCacheDirectory, FULL_SCAN_FILE_NAME);
		if (fullScanFile.exists())
			scanDefaultType = 0;
	}

	public void consume(ResourceConsumptionInfo info) throws Exception {
		execute();
	}

	/** Syncs every directory of the node; failures are in the status (failed) and getErrors(). */
	public void execute() {
		if (nodeRepositoryDirectory == null)
			init();
		SyncLogsDirectoryConfiguration[] directories = config.getSyncDirectoriesConfig();
		if (directories != null) {
			for (SyncLogsDirectoryConfiguration directory : directories) {
				if (stopped)
					break;
				try {
					syncDirectory(directory);
				} catch (Throwable e) {
					log.error("Failed to sync directory " + directory.getSyncDirectory() + " of " + getUniqueKey(), e);
					addError("Failed to sync directory " + directory.getSyncDirectory() + ": " + e.getMessage());
				}
			}
		}
		if (!stopped && scanDefaultType == 0)
			new File(nodeCacheDirectory, FULL_SCAN_FILE_NAME).delete();
	}

	protected void syncDirectory(SyncLogsDirectoryConfiguration directory) throws Exception {
		SynclogsDiretoryRequest request = new SynclogsDiretoryRequest();
		request.setConfig(directory);
		request.setChecksumConfig(config.getCheckSumConfig());
		if (config.getRemoteAccount() != null) {
			request.setRemoteAccountId(config.getRemoteAccount().getId());
			request.setRemoteAccountName(config.getRemoteAccount().getAccountName());
		}
		request.setMultiReaders(config.isMultiReaders());
		request.setNumberOfReaders(config.getNumberOfReaders());
		request.setDataBlocksSize(config.getDataBlocksSize());
		request.setMaxQueueSize(config.getMaxQueueSize());
		request.setThroughputTimeCheck(config.getThroughputTimeCheck());
		request.setFullSync(config.isFullSync() || recreateData);
		request.setUpstream(config.isUpstream());
		request.setTargetRepositoryConfig(repositoryConfig);
		request.setSettings(config.getSettings());
		request.setRootMeta(new SyncLogsRootDiretoryMeta());

		File target = StringUtil.isEmpty(directory.getRepositoryDirectory()) ? nodeRepositoryDirectory
				: new File(nodeRepositoryDirectory, directory.getRepositoryDirectory());
		SyncLogsDirectoryRunner runner = new SyncLogsDirectoryRunner() {
			@Override
			protected SyncLogsMetric.SyncLogsMetricBuilder createMetricBuilder() {
				return super.createMetricBuilder().taskId(jobId).taskName(jobName);
			}
		};
		runner.setRequest(request);
		runner.setCacheDirectory(nodeCacheDirectory);
		runner.setRepositoryRootDirectory(target);
		if (!runner.init()) {
			addError("Nothing to sync in directory " + directory.getSyncDirectory());
			return;
		}
		SyncLogsRootDiretoryMeta rootMeta = runner.getRootMeta();
		for (SyncLogsFileMeta meta : new ArrayList<SyncLogsFileMeta>(rootMeta.getFilesMap().values())) {
			if (checksumUpdate)
				meta.setChecksum(null);
			if (scanDefaultType == 0 && !new File(target, meta.getFilePath()).exists())
				rootMeta.removeFileMeta(meta.getFilePath());
		}
		if (status != null)
			status.addStatus("Syncing " + directory.getSyncDirectory() + " of " + getUniqueKey());

		if (config.getRemoteAccount() != null) {
			// the directory is on another node: that node walks it and answers the results
			request.setRootMeta(rootMeta);
			SyncLogsDirectoryMessageProducerHandler handler = new SyncLogsDirectoryMessageProducerHandler(request);
			APIMessagingUtil.runApi(null, config.getRemoteAccount().getId(), handler);
			if (handler.hasError())
				throw new IOException(handler.getError(), handler.getCause());
			SyncLogsDirectoryRunnerResult result = runner.getResult();
			result.setMaxSize(Long.MAX_VALUE);
			for (SyncLogsFileResult fileResult : handler.getResults())
				result.addFileResult(fileResult, false);
			result.setCompleted(true);
			consumeResults(runner, rootMeta, target);
			for (String error : handler.getErrors())
				addError(error);
		} else {
			currentRunner = runner;
			Thread walk = new Thread(runner, "sync-logs-" + runner.getDirectoryRunnerKey());
			walk.setDaemon(true);
			walk.start();
			boolean consumed = false;
			try {
				consumeResults(runner, rootMeta, target);
				consumed = true;
			} finally {
				if (!consumed) {
					runner.getResult().setCanceled(true);
					runner.stop();
				}
				currentRunner = null;
				walk.join();
				if (!consumed)
					runner.dispose();
			}
			for (String error : runner.getResult().getErrors())
				addError(error);
		}
		runner.saveMeta();
		runner.saveChecksum();
		runner.dispose();
	}

	/**
	 * Writes the walk's results to the repository until the walk is over, then applies the files'
	 * meta (not before: the walk reads the stored meta to find deleted files).
	 */
	protected void consumeResults(SyncLogsDirectoryRunner runner, SyncLogsRootDiretoryMeta rootMeta, File target) throws Exception {
		SyncLogsDirectoryRunnerResult result = runner.getResult();
		LinkedHashMap<String, SyncLogsFileMeta> updated = new LinkedHashMap<String, SyncLogsFileMeta>();
		HashMap<String, Long> written = new HashMap<String, Long>();
		ArrayList<String> removed = new ArrayList<String>();
		SyncLogsChecksumRunner checksumRunner = config.getCheckSumConfig() == null ? null : new SyncLogsChecksumRunner(config.getCheckSumConfig());
		while (!result.isDone()) {
			if (stopped) {
				result.setCanceled(true);
				break;
			}
			SyncLogsFileResult fileResult = result.poll(1000L);
			if (fileResult == null || fileResult.getFileMeta() == null)
				continue;
			SyncLogsFileMeta meta = fileResult.getFileMeta();
			String path = meta.getFilePath();
			File file = new File(target, path);
			switch (fileResult.getType()) {
			case 4:
				removed.add(path);
				deletedFiles.add(path);
				if (status != null)
					status.addStatus("Deleted from the source: " + path);
				break;
			case 5:
				addError(fileResult.getError());
				break;
			case 7:
				updated.put(path, meta);
				if (checksumRunner != null)
					checkChecksum(checksumRunner, rootMeta, meta, file, removed);
				break;
			default:
				if (fileResult.getData() != null) {
					write(file, fileResult);
					written.put(path, fileResult.getEndPos());
				}
				updated.put(path, meta);
			}
		}
		for (Map.Entry<String, SyncLogsFileMeta> entry : updated.entrySet()) {
			Long pos = written.get(entry.getKey());
			if (pos != null)
				entry.getValue().setReadPos(pos);
			rootMeta.putFileMeta(entry.getKey(), entry.getValue());
		}
		for (String path : removed)
			rootMeta.removeFileMeta(path);
	}

	protected void write(File file, SyncLogsFileResult fileResult) throws IOException {
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			long start = Math.max(0, fileResult.getStartPos());
			if (start == 0)
				out.setLength(0);
			out.seek(start);
			out.write(fileResult.getData());
		}
	}

	/** Compares the source checksum with the repository copy's; a mismatch drops the meta so the file is copied again. */
	protected void checkChecksum(SyncLogsChecksumRunner checksumRunner, SyncLogsRootDiretoryMeta rootMeta, SyncLogsFileMeta meta, File file,
			ArrayList<String> removed) throws Exception {
		String path = meta.getFilePath();
		byte[] copy = file.exists() ? checksumRunner.doCheckSum(file, meta.getLength()) : null;
		if (copy != null && meta.getChecksum() != null && Arrays.equals(copy, meta.getChecksum())) {
			rootMeta.setChecksumErrors(path, 0);
			return;
		}
		rootMeta.setChecksumErrors(path, rootMeta.getChecksumErrors(path) + 1);
		checksumErrors.add(path + " : source checksum " + (meta.getChecksum() == null ? "-" : ZalmerioUtil.bytesToHex(meta.getChecksum()))
				+ " , repository checksum " + (copy == null ? "- (missing)" : ZalmerioUtil.bytesToHex(copy)));
		removed.add(path);
	}

	protected synchronized void addError(String error) {
		errors.add(error);
		if (status != null) {
			status.addStatus(error);
			status.setFailed(true);
		}
	}

	public void stop() {
		stopped = true;
		SyncLogsDirectoryRunner runner = currentRunner;
		if (runner != null)
			runner.stop();
	}

	public void dispose() {
		currentRunner = null;
	}

	/** The task and node this runner syncs. */
	@JsonIgnore
	public String getUniqueKey() {
		return jobId + "_" + (nodeCacheDirectory != null ? nodeCacheDirectory.getName() : config == null ? "" : config.getKey());
	}

	/** The source node's host; empty for this node. */
	@JsonIgnore
	public String getHost() {
		return config != null && config.getRemoteAccount() != null ? config.getRemoteAccount().getHostName() : "";
	}
}
