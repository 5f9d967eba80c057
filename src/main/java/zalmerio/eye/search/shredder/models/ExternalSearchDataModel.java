/*
 * Results of an outside search handed to the log searcher with the query: per log id, the records
 * found.
 */
package zalmerio.eye.search.shredder.models;

import java.io.Serializable;
import java.util.HashMap;

public class ExternalSearchDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	protected HashMap<String, ExternalSearchRecordsLogData> logsData = new HashMap<String, ExternalSearchRecordsLogData>();

	public ExternalSearchRecordsLogData getDataForLog(String logId) {
		return logsData.get(logId);
	}

	public boolean hasDataForLog(String logId) {
		return logsData.containsKey(logId);
	}
}
