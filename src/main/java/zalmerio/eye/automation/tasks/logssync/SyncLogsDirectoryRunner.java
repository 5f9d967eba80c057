/*
 * Runs one synchronization pass over a directory tree of log files and keeps per-file metadata
 * between passes. init must run first: it reads the request settings, derives the runner key, and
 * loads any serialized root meta from the cache directory. When the estimated size of stored block
 * data exceeds a memory cap, it also drops that data from the older file metas. run then builds a
 * file handler and a directory handler that share the same request, result, metrics and root meta,
 * walks the root directory, and queues removal results for metas whose files were not seen.
 * saveMeta and saveChecksum write the root meta and a checksum report under the cache directory,
 * named by the same key.
 */
package zalmerio.eye.automation.tasks.logssync;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.handlers.AbstractSyncLogsDirectoryHandler;
import zalmerio.eye.automation.tasks.logssync.handlers.SyncLogsDirectoryHandler;
import zalmerio.eye.automation.tasks.logssync.handlers.SyncLogsDirectoryTraversalHandler;
import zalmerio.eye.automation.tasks.logssync.handlers.SyncLogsFileHandler;
import zalmerio.eye.common.confmanager.SettingsProps;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.tools.ZalmerioSystemInfo;

@Log4j
public class SyncLogsDirectoryRunner implements Runnable {

	public final static long INITIAL_ATOMIC_LONG = 1;
	/**
	 * On Windows this takes the configured value, default 1; elsewhere it is always 0. Only the
	 * plain directory handler receives it.
	 */
	public final int FORCE_LAST_FILE_UPDATE = ZalmerioSystemInfo.isWindows()? Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"dataSource.inputs.io.MultiFilesDataSource.forceLastFileUpdate", 1): 0;
	public final boolean debug = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.debug", false);

	public boolean CHECKSUM_WRITE_META_TIME = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.checksum.writeMetaTime", true);

	/**
	 * The default is 1 MiB; init replaces it with the request's data block size when that size is
	 * positive.
	 */
	protected int readChunkSize = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("tasks.logssync.readChunkSize", 1024 * 1024);

	protected SyncLogsDirectoryConfiguration config = null;
	@Getter
	@Setter
	protected SyncLogsDirectoryRunnerResult result = null;
	@Getter
	@Setter
	protected SynclogsDiretoryRequest request = null;
	@Getter
	@Setter
	protected SyncLogsRootDiretoryMeta rootMeta = null;
	protected String key = null;

	protected File rootDireotry = null;
	@Getter
	@Setter
	protected File cacheDirectory = null;
	protected FileFilter fileFilter = null;
	protected boolean useFilter = false;
	/**
	 * init overwrites this with the configured scan level.
	 */
	protected int subdirsScanLevel = 1000;
	@Getter
	@Setter
	protected boolean cancel = false;
	@Getter
	@Setter
	protected HashMap<String, Object> changedDiretoriesMap = null;
	@Setter
	@Getter
	protected File repositoryRootDirectory = null;
	@Getter
	@Setter
	protected long previousCreatedTimestamp = -1;

	protected boolean isAgentMode =  Configuration.getInstance().isAgentMode();
	protected boolean cleanMeta=false;
	protected String cleanModeUpdate= Configuration.getInstance().getPropertiesManager()
			.getProperty("tasks.logssync.cleanModeUpdate", "");
	
	protected Set<String> cleanPathSet= null;
	protected AtomicLong atomicLong = new AtomicLong(INITIAL_ATOMIC_LONG);
	
	@JsonIgnore
	protected SyncLogsMetric metrics = null;
	@JsonIgnore
	protected SyncLogsFileHandler fileHandler = null;
	@JsonIgnore
	protected AbstractSyncLogsDirectoryHandler dirHandler = null;

	public boolean init() {
		// The result is created before the validity checks, so it exists even when init returns
		// false.
		result = new SyncLogsDirectoryRunnerResult();
		
		
		result.setMaxSize(Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("tasks.logssync.maxQueueSize", 50L * 1024L * 1024L));
		result.setMaxWaitTime(Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("tasks.logssync.maxWaitTime", 1000L * 60L * 5L));

		// A missing request or config makes init fail before any meta is loaded or the key is
		// derived.
		if (request == null || request.getConfig() == null) {
			return false;
		}
		if(isAgentMode) {
			boolean agentCleanMeta =Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("tasks.logssync.agentCleanMeta", true);
			if(agentCleanMeta) {
				cleanMeta=true;
			}
		}
			
		int dataBlocksSize = request.getDataBlocksSize();
		if (dataBlocksSize > 0) {
			readChunkSize = dataBlocksSize;
		}
		
		long maxQueueSize = request.getMaxQueueSize();
		if (maxQueueSize > 0) {
			result.setMaxSize(maxQueueSize);
		}
		
		// Serial insert on the result follows the request's multi-readers flag.
		result.setSerialInsertEnabled(request.isMultiReaders());
		
		
		config = request.getConfig();
		rootMeta = request.getRootMeta();
		String syncDirectory = config.getSyncDirectory();
		if (StringUtil.isEmpty(syncDirectory))
			return false;

		// An explicit key wins; otherwise the sync directory is used with every '/', '\',
		// whitespace and ':' turned into '_'. For example, "C:\logs dir" becomes "C__logs_dir".
		if (StringUtil.isNotEmpty(config.getKey())) {
			key = config.getKey();
		} else if (!config.getSyncDirectory().isEmpty()) {
			key = config.getSyncDirectory();
			key = key.replaceAll("[/\\\\\\s:]", "_");
		} else {
			key = "noderunner";
		}

		// loadMeta builds its file name from the key, so the key must be set first. cacheDirectory
		// must be set through its setter before init, or no stored meta is loaded.
		SyncLogsRootDiretoryMeta loadMeta = loadMeta();
		if (loadMeta != null) {
			this.rootMeta = loadMeta;
		}

		// rootMeta must be non-null here, either from the request or from the loaded file.
		previousCreatedTimestamp = rootMeta.getFilesCreatedTimestamp();

		rootMeta.setTimestamp(System.currentTimeMillis());

		HashMap<String, SyncLogsFileMeta> filesMap = (rootMeta == null ? null : rootMeta.getFilesMap());
		// The cap applies only in agent mode, with a default of 5 MiB; -1 turns the trimming off.
		double maxMemory = isAgentMode? Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("tasks.logssync.maxMetaMemory",
				5.0 * 1024 * 1024):-1;

		// each file meta holding blocks is estimated at 500 bytes
		if (maxMemory > 0 && filesMap != null && filesMap.size() > maxMemory / 500.0) {
			// The entry count is only a cheap pre-check: with the default cap the threshold is
			// 10485.76 entries. The real estimate counts only metas that hold blocks.
			Collection<SyncLogsFileMeta> collection = filesMap.values();
			
			long memory = 0;
			for (SyncLogsFileMeta syncLogsFileMeta : collection) {
				if (syncLogsFileMeta.getBlocks() != null) {
					memory += 500L;
				}
			}
			if (debug && log.isDebugEnabled()) {
				log.debug("init run sync directory with max memory " + maxMemory + " and meta memory " + memory);
			}

			if (memory > maxMemory) {
				
				SyncLogsFileMeta[] metas = collection.toArray(new SyncLogsFileMeta[0]);
				// Trimming aims below the cap, at 70% of it, so the next pass does not trim again
				// at once. With the default cap the target is 3,670,016 bytes, so the 7340 newest
				// metas with blocks keep them. Dropping starts at the 7341st.
				maxMemory = maxMemory * 0.7;

				// Sorts by last modified, newest first, using only the sign of the difference.
				Arrays.sort(metas, (o1, o2) -> {
					// compare last modified
					long result = o1.getLastModified() - o2.getLastModified();
					return (result > 0 ? -1 : (result == 0 ? 0 : 1));
				});

				memory = 0;

				// index only records where trimming started, for the debug message.
				int index = 0;
				
				cleanPathSet =  new HashSet<String>();
				
				for (int i = 0; i < metas.length; i++) {

					SyncLogsFileMeta syncLogsFileMeta = metas[i];

					if (syncLogsFileMeta.getBlocks() != null) {
						memory += 500L;
					}
					if (memory > maxMemory) {
						if (index == 0) {
							index = i;
							 if(debug &&log.isDebugEnabled()) {
								 log.debug("init run sync directory truncate memory to " + maxMemory
									 			+ " starting index " + index+ " from " + metas.length
									 			+ " and date " + new Date(syncLogsFileMeta.getLastModified())
									 			+ " , last date =  " + new Date(metas[0].getLastModified())
									 			+ " and first date = " + new Date(metas[metas.length-1].getLastModified()));
							} 
						}
						if (syncLogsFileMeta.getBlocks() != null) {
							syncLogsFileMeta.setBlocks(null);
							// Collects the paths whose blocks were dropped; run clears the set in
							// its finally block.
							cleanPathSet.add(syncLogsFileMeta.getFilePath());
						}
						

					}
					
				}

			}

		}

		metrics = createMetric();
		
		subdirsScanLevel = config.getSubdirsScanLevel();
		
		// A setting carried in the request can override the configured flag for writing each
		// file's own time in the checksum report.
		if(request !=null && request.getSettings()!=null) {
			SettingsProps settings= request.getSettings();
			CHECKSUM_WRITE_META_TIME= settings.getBoolean("flux.checksum.write.lastModified", CHECKSUM_WRITE_META_TIME);
		}
		return true;
	}

	/**
	 * Cancellation only sets flags. The handlers are flagged only if buildHandlers has already
	 * created them.
	 */
	public void stop() {
		setCancel(true);

		if (this.dirHandler != null) {
			this.dirHandler.setCancel(true);
		}
		if (this.fileHandler != null) {
			this.fileHandler.setCancel(true);
		}
	}
	
	/**
	 * Drops the root meta from both this runner and the request, then disposes the result.
	 */
	public void dispose() {
		rootMeta=null;
		if (this.request != null) {
			this.request.setRootMeta(null);
			
		}
		
		if (this.result != null) {
			this.result.dispose();
		}
	}
	
	 /**
	  * The file handler is built first because both directory handlers take it. A traversal config
	  * selects the traversal handler; the file filter and the forced last-file update reach only
	  * the plain handler. The scan level is overridden only when it is positive.
	  */
	 protected void buildHandlers() throws Exception {
		 
		 fileHandler = SyncLogsFileHandler.builder().metrics(metrics).cleanModeUpdate(cleanModeUpdate)
					.request(this.request).result(this.result).readChunkSize(readChunkSize)
					.rootMeta(this.rootMeta).config(config).build();
		 if (config.getTraversalConfig() != null) {
				
				dirHandler = SyncLogsDirectoryTraversalHandler.builder().metrics(metrics).fileHandler(fileHandler)
						.traversalConfig(config.getTraversalConfig())
						.request(this.request).result(this.result).rootMeta(this.rootMeta)
						.config(config).build();
			} else {

				
				dirHandler = SyncLogsDirectoryHandler.builder().metrics(metrics).fileHandler(fileHandler)
						.fileFilter(fileFilter).useFilter(useFilter).forceLastFileUpdate(FORCE_LAST_FILE_UPDATE)
						.request(this.request).result(this.result).rootMeta(this.rootMeta)
						.config(config).build();
			}
			if (config.getSubdirsScanLevel() > 0) {
				dirHandler.setSubdirsScanLevel(config.getSubdirsScanLevel());
			}
			dirHandler.init();
		 
	}

	@Override
	public void run() {

		try {

			buildHandlers();
			int subDirLevel = 0;
			String syncDirectory = config.getSyncDirectory();
			rootDireotry = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(syncDirectory));

			// The walk runs when the directory exists, or when listing it still returns entries.
			if (rootDireotry.exists() || rootDireotry.listFiles() != null) {
				long start = System.currentTimeMillis();
				if (debug && log.isDebugEnabled()) {
					log.debug("start run log sync runner on direcory " + rootDireotry);
				}
				// The root folder's meta is stored under the empty relative path, and the walk
				// starts at level 0.
				dirHandler.syncDir(rootMeta.getFolderMeta(""), "", rootDireotry, subDirLevel);
				if (debug && log.isDebugEnabled()) {
					log.debug("finish run log sync runner on direcory " + rootDireotry + " in "
							+ (System.currentTimeMillis() - start));
				}
				// After a walk that was not cancelled, each meta whose path is missing from the
				// result's using-files set is queued as a type 4 result carrying that meta. When
				// the two sizes are equal the scan is skipped. The loop variable key hides the
				// field of the same name.
				if (!result.isCanceled() && result.isAddDeletedToQueue()) {
					HashSet<String> set = result.getUsingFiles();
					SyncLogsRootDiretoryMeta meta =  getRootMeta();
					if (meta != null) {
						HashMap<String, SyncLogsFileMeta> filesMap = meta.getFilesMap();
						if (filesMap != null && filesMap.size() != set.size()) {
							for (String key : filesMap.keySet()) {
								SyncLogsFileMeta m = filesMap.get(key);
								if (m != null && !set.contains(key)) {
									SyncLogsFileResult fileResult = new SyncLogsFileResult();
									fileResult.setType(4);
									fileResult.setFileMeta(m);
									this.fileHandler.addFileResult(fileResult, false);
									if (debug && log.isDebugEnabled()) {
										log.debug("Remove meta for file " + key);
									}
								}
							}
						}
					}
				}
			}
			
			//Clean meta at the end of cycle
			
			if(cleanMeta && rootMeta !=null && rootMeta.getFilesMap()!=null ) {
				
				// In agent mode with agentCleanMeta on, all block data is dropped after every
				// cycle, not only the older entries trimmed in init.
				Collection<SyncLogsFileMeta> collection = rootMeta.getFilesMap().values();
				
				for (SyncLogsFileMeta syncLogsFileMeta : collection) {
					syncLogsFileMeta.setBlocks(null);
					
				}
			}
		} catch (Throwable e) {
			// Any Throwable is logged and the cancel field is set directly. Unlike stop, this does
			// not flag the handlers.
			log.error("Failed to run sync logs directory" + getDirectoryRunnerKey(), e);
			cancel=true;
		} finally {

			// The result is marked completed on every path, including failure. In agent mode a
			// cancelled runner also releases its meta and result.
			result.setCompleted(true);
			if(isAgentMode&&this.isCancel()) {
				dispose();
			}
			if(cleanPathSet!=null) {
				cleanPathSet.clear();
				cleanPathSet=null;
			}
		}

	}

	public String getDirectoryRunnerKey() {
		return key;
	}

	/**
	 * Writes to <key>.ser; loadMeta reads the same name. Without a cache directory or root meta,
	 * nothing is saved.
	 */
	public void saveMeta() {
		if (cacheDirectory == null) {
			return;
		}
		if (rootMeta == null) {
			return;
		}
		if (!cacheDirectory.exists()) {
			if (!cacheDirectory.mkdirs()) {
				log.error("Unable create directory for " + cacheDirectory);
				return;
			}
		}
		File metaFile = new File(cacheDirectory, this.getDirectoryRunnerKey() + ".ser");
		try {
			FileUtil.writeToSerializedFile(metaFile.getAbsolutePath(), rootMeta, true, true);
		} catch (Exception e) {
			log.error("Failed to save sync logs meta to file " + metaFile, e);
		}
	}

	/**
	 * Writes one line per tracked path, sorted, as time ; path;attempts;hex checksum. A missing
	 * checksum is written as "-".
	 */
	public void saveChecksum() {
		if (cacheDirectory == null) {
			return;
		}
		if (rootMeta == null) {
			return;
		}
		if (!cacheDirectory.exists()) {
			if (!cacheDirectory.mkdirs()) {
				log.error("Unable create directory for " + cacheDirectory);
				return;
			}
		}

		
		HashMap<String, SyncLogsFileMeta> map = this.rootMeta.getFilesMap();
		
		if(map==null || map.isEmpty()) {
			return;
		}

		Set<String> set = map.keySet();
		
		List<String> list = new ArrayList<String>(set);
		Collections.sort(list);
		
		File checksumFile = new File(cacheDirectory, this.getDirectoryRunnerKey() + "_checksum.txt");
		
		try(FileOutputStream fos = new FileOutputStream(checksumFile);PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos))) {
			
			long time = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String globalTimeFormat = format.format(new Date(time));

			writer.println("Date ; Path ; Retry Attempts ; Checksum");
					
			for (String key : list) {
				int attempts = this.rootMeta.getChecksumErrors(key);
				SyncLogsFileMeta meta = this.rootMeta.getFileMeta(key);
				
				String checksum =(meta!=null && meta.getChecksum()!=null)? ZalmerioUtil.bytesToHex(meta.getChecksum()):"-";
				// The file's own last-modified time is used when the flag is on and that time is
				// not -1; otherwise every line gets the time of this save.
				String timeFormat = (CHECKSUM_WRITE_META_TIME &&meta!=null && meta.getLastModified()!=-1)? format.format(new Date(meta.getLastModified())): globalTimeFormat;
				
				writer.println(timeFormat+ " ; " + key + ";" + attempts+";"+checksum);
	        }
			
		} catch (Exception e) {
			log.error("Failed to save sync logs checksum to file " + checksumFile, e);
		}
	}

	/**
	 * Returns null for a full sync, whether set in the config or the request, so init keeps the
	 * request's root meta. Read errors are logged, and the .ser.tmp file is tried when the main
	 * file yields nothing.
	 */
	public SyncLogsRootDiretoryMeta loadMeta() {

		if (cacheDirectory == null) {
			return null;
		}

		if ((this.config != null && this.config.isFullSync()) || (this.request != null && this.request.isFullSync())) {
			return null;
		}

		File metaFile = new File(cacheDirectory, this.getDirectoryRunnerKey() + ".ser");
		SyncLogsRootDiretoryMeta meta = null;
		try {
			meta = (SyncLogsRootDiretoryMeta) FileUtil.readFromSerializedFile(metaFile.getAbsolutePath(), true);
		} catch (Exception e) {
			log.error("Failed to load sync logs meta to file " + metaFile, e);
		}

		if (meta == null) {
			metaFile = new File(cacheDirectory, this.getDirectoryRunnerKey() + ".ser.tmp");
			try {
				meta = (SyncLogsRootDiretoryMeta) FileUtil.readFromSerializedFile(metaFile.getAbsolutePath(), true);
			} catch (Exception e) {
				log.error("Failed to load sync logs meta to file " + metaFile, e);
			}
		}

		return meta;

	}

	public SyncLogsMetric getMetrics() {
		return metrics;
	}

	public void setMetrics(SyncLogsMetric metrics) {
		this.metrics = metrics;
	}

	
	/**
	 * The builder is tied to this runner; subclasses can override createMetricBuilder to add
	 * fields before build and init.
	 */
	protected SyncLogsMetric createMetric() {
		return createMetricBuilder().build().init();
	}

	

	protected SyncLogsMetric.SyncLogsMetricBuilder createMetricBuilder() {
		return SyncLogsMetric.builder().directoryRunner(this);
	}

}
