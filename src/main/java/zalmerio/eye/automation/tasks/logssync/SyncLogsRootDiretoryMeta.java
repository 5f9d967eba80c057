/*
 * What a sync knows of one synced directory, kept between runs in the node cache folder
 * (<key>.ser): its files by relative path, its folders, the checksum mismatches per file and the
 * time of the last run.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.HashMap;

public class SyncLogsRootDiretoryMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	protected long timestamp = -1;
	protected HashMap<String, SyncLogsFileMeta> filesMap = new HashMap<String, SyncLogsFileMeta>();
	protected HashMap<String, SyncLogsDirectoryMeta> foldersMap = new HashMap<String, SyncLogsDirectoryMeta>();
	protected HashMap<String, Integer> checksumErrors = new HashMap<String, Integer>();

	/** The time of the run before this one (-1 for the first). */
	public synchronized long getFilesCreatedTimestamp() {
		return timestamp;
	}

	public synchronized void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public HashMap<String, SyncLogsFileMeta> getFilesMap() {
		return filesMap;
	}

	public synchronized SyncLogsDirectoryMeta getFolderMeta(String relativePath) {
		return foldersMap.computeIfAbsent(relativePath, p -> new SyncLogsDirectoryMeta());
	}

	public synchronized SyncLogsFileMeta getFileMeta(String path) {
		return filesMap.get(path);
	}

	public synchronized void putFileMeta(String path, SyncLogsFileMeta meta) {
		filesMap.put(path, meta);
	}

	public synchronized void removeFileMeta(String path) {
		filesMap.remove(path);
	}

	/** Checksum mismatches of the file in a row. */
	public synchronized int getChecksumErrors(String path) {
		return checksumErrors.getOrDefault(path, 0);
	}

	public synchronized void setChecksumErrors(String path, int errors) {
		if (errors > 0)
			checksumErrors.put(path, errors);
		else
			checksumErrors.remove(path);
	}
}
