/*
 * What the LogSearcher consumers of one search pool share: the combined results, the results of
 * each log, the job status of each started log search and the logs whose search has completed.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class LogSearchResourceConsumptionInfo extends ResourceConsumptionInfo {

	protected int numberOfLogs = 0;
	protected LogSearchResults searchResults = new LogSearchResults();
	protected Map logsToSearchResults = Collections.synchronizedMap(new HashMap());
	protected HashMap<String, JobStatus> startedSearchers = new HashMap<String, JobStatus>();
	protected HashSet<String> completedSearchers = new HashSet<String>();

	public LogSearchResourceConsumptionInfo() {
	}

	/**
	 * Date-searched documents a log must have before its search is split over threads (setting
	 * index.adapters.defaultadapter.minDocumentsForMultiThreadedSearch, default 100000).
	 */
	public int getMinNumberOfDocumentsForMultiThreadedSearch() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minDocumentsForMultiThreadedSearch", 100000);
	}

	public synchronized void searchStarted(String lbmId, JobStatus status) {
		startedSearchers.put(lbmId, status);
	}

	/**
	 * Records the results of a log (null results count as completed without results).
	 */
	public synchronized void searchCompleted(String lbmId, LogSearchResults results) {
		if (results != null) {
			logsToSearchResults.put(lbmId, results);
			searchResults.addResults(results);
		}
		completedSearchers.add(lbmId);
	}

	public synchronized SearchResults getSearchResults() {
		return searchResults;
	}

	public Map getLogsToSearchResults() {
		return logsToSearchResults;
	}

	public synchronized HashMap<String, JobStatus> getStartedSearchers() {
		return new HashMap<String, JobStatus>(startedSearchers);
	}

	public synchronized HashSet<String> getCompletedSearchers() {
		return new HashSet<String>(completedSearchers);
	}

	public void setNumberOfLogs(int numberOfLogs) {
		this.numberOfLogs = numberOfLogs;
	}
}
