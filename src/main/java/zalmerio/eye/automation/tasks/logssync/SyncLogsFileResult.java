/*
 * One step of syncing a file, queued from the directory walk to the node runner: type 1 new and
 * 3 updated (with the bytes [startPos, endPos) to copy), 2 not changed, 4 deleted, 5 failed to
 * read, 7 checksum, 8 completed; with the file's meta.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Data;

@Data
public class SyncLogsFileResult implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int type = 0;
	protected SyncLogsFileMeta fileMeta;
	protected byte[] data;
	protected long startPos = -1;
	protected long endPos = -1;
	protected String error;
	protected long serialId = -1;

	public boolean isError() {
		return error != null;
	}

	/** Whether it carries bytes to copy. */
	public boolean isChanged() {
		return data != null;
	}

	/** Whether the file's reading stops here (after an error). */
	public boolean shouldStop() {
		return isError();
	}
}
