/*
 * Serves as the base for handlers that sync one directory during a logs sync. It holds the shared
 * configuration, root metadata, request, result, metrics, file handler and flags, and leaves the
 * scan itself to each subclass's syncDir.
 */
package zalmerio.eye.automation.tasks.logssync.handlers;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;
import lombok.extern.log4j.Log4j;

import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunnerResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsMetric;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRootDiretoryMeta;
import zalmerio.eye.automation.tasks.logssync.SynclogsDiretoryRequest;

/**
 * take directory request and start scanning
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Log4j
public abstract class AbstractSyncLogsDirectoryHandler {

	protected SyncLogsDirectoryConfiguration config = null;
	protected SyncLogsRootDiretoryMeta rootMeta = null;
	protected SyncLogsDirectoryRunnerResult result;
	protected SynclogsDiretoryRequest request;
	protected SyncLogsMetric metrics;
	protected boolean cancel;
	protected boolean debug;
	protected boolean cleanMeta;
	@Builder.Default
	protected int subdirsScanLevel = 1000;
	protected SyncLogsFileHandler fileHandler;
	
	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void init() throws Exception {
		
		
	};

	public abstract SyncLogsDirectoryResult syncDir(SyncLogsDirectoryMeta rootDirectory, String dir, File f, int level) throws Exception;
	
}
