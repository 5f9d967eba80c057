/*
 * Serializable request bean for syncing a log directory. Lombok @Data generates its accessors,
 * equals, hashCode and toString. It carries read and block sizes, the root meta, the directory and
 * checksum configurations, remote account details, reader and queue tuning, sync-mode flags, the
 * target repository and settings.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Data;

import zalmerio.eye.common.confmanager.SettingsProps;

@Data
public class SynclogsDiretoryRequest implements Serializable{
	private static final long serialVersionUID = 9089369491411605025L;
	/**
	 * 1024 * 1024 = 1,048,576 bytes; dataRead starts at this value.
	 */
	public static final long DEFAULT_DATA_READ = 1024 * 1024; // 1mb;
	
	protected long dataRead = DEFAULT_DATA_READ;
	protected int metaBlockSize = 250;
	
	protected SyncLogsRootDiretoryMeta rootMeta ;
	protected SyncLogsDirectoryConfiguration config = null;
	protected SyncLogsChecksumConfiguration checksumConfig = null;
	protected String remoteAccountId = null;
	protected String remoteAccountName = null;
	protected boolean multiReaders = false;
	
	/**
	 * These four numeric settings start at -1 and keep it until a setter replaces it.
	 */
	protected int numberOfReaders = -1;
	protected int dataBlocksSize = -1;
	protected long maxQueueSize = -1;
	protected long throughputTimeCheck = -1;
	protected boolean fullSync = false;
	protected boolean upstream = false;
	
	protected SyncLogsRepositoryConfiguration targetRepositoryConfig = null;
	
	protected SettingsProps	 settings;
}
