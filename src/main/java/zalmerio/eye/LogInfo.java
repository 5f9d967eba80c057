/*
 * What the node knows of one log beside its configuration: whether its data is committed to the log
 * store, and the store's information on that data. Its name is its logs tree entry's, its settings
 * are attributes of its XML configuration (pathToRoot, logCollectionPolicyId, and the flags
 * useIndexing, useAnalytics, useDataConsumer, false when missing).
 */
package zalmerio.eye;

import org.w3c.dom.Element;

import zalmerio.eye.data.store.DataCommit;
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

	public String getLbmName() {
		ModuleMember member = LogsManager.getInstance().getModuleMember(logId);
		return member != null ? member.getName() : logId;
	}

	public String getLbmNameAndId() {
		return getLbmName() + " (" + logId + ")";
	}

	public String getPathToRoot() {
		return getAttribute("pathToRoot");
	}

	public String getLogCollectionPolicyId() {
		return getAttribute("logCollectionPolicyId");
	}

	public boolean isUseIndexing() {
		return Boolean.parseBoolean(getAttribute("useIndexing"));
	}

	public boolean isUseAnalytics() {
		return Boolean.parseBoolean(getAttribute("useAnalytics"));
	}

	public boolean isUseDataConsumer() {
		return Boolean.parseBoolean(getAttribute("useDataConsumer"));
	}

	/**
	 * The id of the log's last data commit in the store; -1 without one.
	 */
	public long getStoreLastCommitId() {
		DataCommit commit = logDataInfo == null ? null : logDataInfo.getLastDataCommit();
		return commit == null ? -1 : commit.getCommitId();
	}

	private String getAttribute(String name) {
		Element configuration = LogsManager.getInstance().getConfiguration(logId);
		if (configuration == null || !configuration.hasAttribute(name)) {
			return null;
		}
		return configuration.getAttribute(name);
	}
}
