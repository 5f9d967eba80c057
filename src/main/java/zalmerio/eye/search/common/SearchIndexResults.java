/*
 * The logs a search ran on, in order, each with what was found in it.
 */
package zalmerio.eye.search.common;

import java.io.Serializable;
import java.util.LinkedHashMap;

import zalmerio.eye.search.SearchResultLogInfo;

public class SearchIndexResults implements Serializable {
	private static final long serialVersionUID = 1L;

	protected LinkedHashMap<String, SearchResultLogInfo> logsInfo = new LinkedHashMap<String, SearchResultLogInfo>();

	public void addLogInfo(String logId, SearchResultLogInfo logInfo) {
		logsInfo.put(logId, logInfo);
	}

	public SearchResultLogInfo getLogInfo(String logId) {
		return logsInfo.get(logId);
	}

	public String[] getLogsIds() {
		return logsInfo.keySet().toArray(new String[logsInfo.size()]);
	}
}
