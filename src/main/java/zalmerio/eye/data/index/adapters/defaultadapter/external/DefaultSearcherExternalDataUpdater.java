/*
 * Results of a log taken from the records an outside search found (the query's
 * ExternalSearchDataModel) instead of the log's index: one result per record found inside the
 * query's time range, in the query's order.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;

public class DefaultSearcherExternalDataUpdater {
	private static final Logger log = Logger.getLogger(DefaultSearcherExternalDataUpdater.class);

	protected LogSearchQuery lsq;
	protected String lbmId;
	protected LogSearchResults result;

	public DefaultSearcherExternalDataUpdater(LogSearchQuery lsq, String lbmId) {
		this.lsq = lsq;
		this.lbmId = lbmId;
	}

	/**
	 * Builds the results; false when the query holds no external data for the log. A log with
	 * data but no record in range gives no result (getResult() null).
	 */
	public boolean update() {
		ExternalSearchRecordsLogData data = lsq.getExternalLogData(lbmId);
		if (data == null) {
			return false;
		}
		long start = lsq.getStartTime();
		long end = lsq.getEndTime();
		List<DataReference> refs = data.getRefs();
		List<Long> times = data.getTimes();
		List<LogSearchResult> list = new ArrayList<LogSearchResult>();
		for (int i = 0; i < refs.size(); i++) {
			long time = times.get(i);
			if ((start > 0 && time < start) || (end > 0 && time > end)) {
				continue;
			}
			LogSearchResult lsr = new LogSearchResult(refs.get(i), refs.get(i));
			lsr.setLogId(lbmId);
			lsr.setStartTime(time);
			lsr.setEndTime(time);
			lsr.setSearchTermFrequency(1);
			list.add(lsr);
		}
		if (list.isEmpty()) {
			result = null;
			return true;
		}
		if (!lsq.isAscend()) {
			Collections.reverse(list);
		}
		result = new LogSearchResults();
		result.setList(list);
		result.setStartTime(start);
		result.setEndTime(end);
		return true;
	}

	public LogSearchResults getResult() {
		return result;
	}
}
