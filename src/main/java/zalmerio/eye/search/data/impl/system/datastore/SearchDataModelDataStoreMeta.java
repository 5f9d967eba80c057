/*
 * What the data-store block events of one log share: the log's id, name and type, and what the
 * search found in it.
 */
package zalmerio.eye.search.data.impl.system.datastore;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;

public class SearchDataModelDataStoreMeta extends SearchDataModelMeta {
	private static final long serialVersionUID = 1L;

	protected String logId;
	protected String logName;
	protected String logType;
	protected SearchResultLogInfo logInfo;

	public void updateExtraData(LogBrowsingManager lbm, SearchResultLogInfo logInfo) {
		logId = lbm.getId();
		logName = lbm.getName();
		logType = lbm.getType();
		this.logInfo = logInfo;
	}

	public String getLogId() {
		return logId;
	}

	public String getLogName() {
		return logName;
	}
}
