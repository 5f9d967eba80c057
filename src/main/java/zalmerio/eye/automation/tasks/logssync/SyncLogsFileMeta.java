/*
 * What a sync knows of one source file: path (relative to the synced directory, or full),
 * length and time when last seen, how far it was copied (readPos, -1 = not yet), head and tail
 * fingerprint blocks, checksum, read failures and state (8 = completed).
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Data;
import zalmerio.eye.data.inputs.io.BlockInfo;

@Data
public class SyncLogsFileMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String filePath;
	protected String fileName;
	protected long length = -1;
	protected long lastModified = -1;
	protected long lastUpdated = -1;
	protected long readPos = -1;
	protected BlockInfo[] blocks;
	protected byte[] checksum;
	protected SyncLogsMetaFailureInfo failureInfo;
	protected int state = 0;
}
