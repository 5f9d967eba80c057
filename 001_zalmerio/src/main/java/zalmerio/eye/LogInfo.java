/*
 * What the node knows of one log beside its configuration: whether its data is committed to the log
 * store, and the store's information on that data.
 */
package zalmerio.eye;

import zalmerio.eye.data.store.log.LogDataInfo;

public class LogInfo {
	protected String logId;
	protected LogDataInfo logDataInfo;

	public LogInfo(String logId) {
		this.logId = logId;
	}

	public String getLogId() {
		return logId;
	}

	public boolean hasDataCommit() {
		return logDataInfo != null;
	}

	public LogDataInfo getLogDataInfo() {
		return logDataInfo;
	}

	public void updateLogDataInfo(LogDataInfo logDataInfo) {
		this.logDataInfo = logDataInfo;
	}
}
