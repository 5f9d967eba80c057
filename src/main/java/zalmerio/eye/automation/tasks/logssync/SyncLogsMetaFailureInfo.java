/*
 * Failures of one synced file in a row: of reading it (type 1) and how many.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import lombok.Data;

@Data
public class SyncLogsMetaFailureInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int READ_TYPE = 1;

	protected int type = READ_TYPE;
	protected int errors = 0;
	protected long lastErrorTime = -1;

	public boolean isReadType() {
		return type == READ_TYPE;
	}

	public void increaseError() {
		errors++;
		lastErrorTime = System.currentTimeMillis();
	}
}
