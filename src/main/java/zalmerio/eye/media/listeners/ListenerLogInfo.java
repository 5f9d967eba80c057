/*
 * A log fed by a listener (a log that receives its data, such as syslog).
 */
package zalmerio.eye.media.listeners;

public class ListenerLogInfo {
	protected String logId;

	public ListenerLogInfo(String logId) {
		this.logId = logId;
	}

	public String getLogId() {
		return logId;
	}
}
