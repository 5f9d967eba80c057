/*
 * The search of one log (a consumer of the LogsSearcher pool): runs the single-log query through
 * a DefaultSearcher, or, with a remote node set, sends the query for that node's logs to the node
 * (its log ids translated both ways) and records the results in the pool's
 * LogSearchResourceConsumptionInfo.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.eye.LogsManager;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * One instance searches the logs named in its query; it can be reused by calling init and
 * setSearchQuery before each consume.
 */
public class LogSearcher implements ResourceConsumer {
	private static final Logger log = Logger.getLogger(LogSearcher.class);

	protected LogSearchQuery searchQuery;
	protected XplgNode xplgNode;
	/**
	 * Both maps are optional; an id missing from a map is used unchanged in that direction.
	 */
	protected HashMap<String, String> lbmIdsToRemoteLbmIds;
	protected HashMap<String, String> remoteLbmIdsToLbmIds;
	/**
	 * volatile because stop may run on another thread than consume and must see the current
	 * searcher and set the flag consume checks.
	 */
	protected volatile DefaultSearcher searcher;
	protected volatile boolean stopped = false;

	public LogSearcher() {
	}

	public void setSearchQuery(LogSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
	}

	/** Ready to run: a new search, not stopped. */
	public void init() {
		stopped = false;
		// Clears the previous run's searcher and stop flag so an earlier stop does not cancel the
		// next search.
		searcher = null;
	}

	public void setXplgNode(XplgNode xplgNode) {
		this.xplgNode = xplgNode;
	}

	public void setLbmIdsToRemoteLbmIds(HashMap<String, String> lbmIdsToRemoteLbmIds) {
		this.lbmIdsToRemoteLbmIds = lbmIdsToRemoteLbmIds;
	}

	public void setRemoteLbmIdsToLbmIds(HashMap<String, String> remoteLbmIdsToLbmIds) {
		this.remoteLbmIdsToLbmIds = remoteLbmIdsToLbmIds;
	}

	public void consume(ResourceConsumptionInfo info) throws Exception {
		// Nothing is searched or reported when there is no query, no log ids, or a stop came
		// first.
		if (searchQuery == null || searchQuery.getLbmsIds() == null || stopped) {
			return;
		}
		// Progress reporting is skipped when the pool's info is of another type.
		LogSearchResourceConsumptionInfo logInfo = info instanceof LogSearchResourceConsumptionInfo ? (LogSearchResourceConsumptionInfo) info : null;
		String[] lbmIds = searchQuery.getLbmsIds();
		if (xplgNode == null) {
			searchLocal(lbmIds, logInfo);
		} else {
			searchRemote(lbmIds, logInfo);
		}
	}

	protected void searchLocal(String[] lbmIds, LogSearchResourceConsumptionInfo logInfo) {
		DefaultSearcher defaultSearcher = new DefaultSearcher();
		defaultSearcher.setResourceConsumptionInfo(logInfo);
		// The searcher is published before the stopped check, so a stop at any moment either
		// cancels this searcher or makes the check below return.
		searcher = defaultSearcher;
		if (stopped) {
			return;
		}
		JobStatus status = searchQuery.getStatus();
		if (status != null) {
			// Links the query's job status to this searcher.
			status.setStatusHandler(defaultSearcher);
		}
		if (logInfo != null) {
			for (String lbmId : lbmIds) {
				// Each log of the query is marked started with the same job status.
				logInfo.searchStarted(lbmId, status);
			}
		}
		LogSearchResults results = null;
		try {
			SearchResults searchResults = defaultSearcher.search(searchQuery);
			results = searchResults instanceof LogSearchResults ? (LogSearchResults) searchResults : null;
		} finally {
			if (logInfo != null) {
				for (String lbmId : lbmIds) {
					// Runs in finally so every log is marked completed even when search throws;
					// then results is null, and otherwise all logs receive the same combined
					// results.
					logInfo.searchCompleted(lbmId, results);
				}
			}
		}
	}

	/**
	 * The query goes to the node with the node's own log ids; the results come back under the
	 * local ids.
	 */
	protected void searchRemote(String[] lbmIds, LogSearchResourceConsumptionInfo logInfo) throws Exception {
		// The query is cloned so the ids of the caller's query stay local while the clone carries
		// the node's ids.
		LogSearchQuery remoteQuery = (LogSearchQuery) searchQuery.clone();
		String[] remoteIds = new String[lbmIds.length];
		for (int i = 0; i < lbmIds.length; i++) {
			String remoteId = lbmIdsToRemoteLbmIds == null ? null : lbmIdsToRemoteLbmIds.get(lbmIds[i]);
			// An id with no remote mapping is sent unchanged.
			remoteIds[i] = remoteId == null ? lbmIds[i] : remoteId;
		}
		remoteQuery.setLbmsIds(remoteIds);
		// The clone is sent without the query's updater.
		remoteQuery.setUpdater(null);
		if (logInfo != null) {
			for (String lbmId : lbmIds) {
				logInfo.searchStarted(lbmId, searchQuery.getStatus());
			}
		}
		LogSearchResults results = null;
		try {
			ZalmeRioClientCommunication comm = xplgNode.createZalmeRioClientCommunication();
			SearchResults searchResults;
			try {
				searchResults = new ProxyRemoteSearcher(comm, xplgNode.getId()).search(remoteQuery);
			} finally {
				// The connection is closed even when the remote search throws.
				if (comm != null) {
					comm.close();
				}
			}
			results = searchResults instanceof LogSearchResults ? (LogSearchResults) searchResults : null;
			if (results != null) {
				toLocalIds(results);
			}
		} finally {
			if (logInfo != null) {
				for (String lbmId : lbmIds) {
					LogSearchResults logResults = results == null ? null : results.getLogsToSearchResults().get(lbmId);
					// After toLocalIds the per-log map is keyed by local id; when no entry exists
					// and the query had one log (for example ids {"a"}), the whole results stand
					// for that log, otherwise that log completes with null.
					logInfo.searchCompleted(lbmId, logResults != null ? logResults : (lbmIds.length == 1 ? results : null));
				}
			}
		}
	}

	protected void toLocalIds(LogSearchResults results) {
		if (remoteLbmIdsToLbmIds == null) {
			return;
		}
		List<LogSearchResult> list = results.getAllResults();
		if (list != null) {
			for (LogSearchResult result : list) {
				toLocalIds(result);
			}
		}
		// Entries are copied out and the map cleared because keys are rewritten; putting into the
		// map while iterating over it would modify it mid-iteration.
		HashMap<String, LogSearchResults> perLog = new HashMap<String, LogSearchResults>(results.getLogsToSearchResults());
		results.getLogsToSearchResults().clear();
		for (String remoteId : perLog.keySet()) {
			String localId = remoteLbmIdsToLbmIds.get(remoteId);
			LogSearchResults logResults = perLog.get(remoteId);
			// Skips an entry pointing back at the outer results, which would otherwise recurse
			// without end.
			if (logResults != null && logResults != results) {
				toLocalIds(logResults);
			}
			// A remote id with no local mapping is kept as the key.
			results.addLogToSearchResults(localId == null ? remoteId : localId, logResults);
		}
	}

	protected void toLocalIds(LogSearchResult result) {
		// This overload is reached only from the one above after its null check, so the map is
		// present here.
		String localId = result.getLogId() == null ? null : remoteLbmIdsToLbmIds.get(result.getLogId());
		if (localId != null) {
			result.setLogId(localId);
			// The log name is taken from the local log's info so displayed names match the local
			// id.
			result.setLogName(LogsManager.getInstance().getLogInfo(localId).getLbmName());
		}
		// Nested over-time results are translated recursively, with the same rules at each level.
		LogSearchResult[] overTime = result.getResultsOverTime();
		if (overTime != null) {
			for (LogSearchResult sub : overTime) {
				toLocalIds(sub);
			}
		}
	}

	public void stop() {
		stopped = true;
		// The volatile field is read once so the null check and cancel act on the same searcher
		// even if init runs concurrently.
		DefaultSearcher current = searcher;
		if (current != null) {
			current.cancel();
		}
	}
}
