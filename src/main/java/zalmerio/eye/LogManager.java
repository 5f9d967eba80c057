/*
 * The node's handle on one of its logs, by id.
 */
package zalmerio.eye;

public class LogManager {
	protected String logId;

	public LogManager(String logId) {
		this.logId = logId;
	}

	public LogInfo getLogInfo() {
		return LogsManager.getInstance().getLogInfo(logId);
	}
}
