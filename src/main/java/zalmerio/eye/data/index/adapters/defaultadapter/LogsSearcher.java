/*
 * Runs one search query over many logs and merges the results. createThreadsUtilization splits the
 * query's log ids: ordinary logs get a LogSearcher each, with a single-log cloned query, in a
 * local pool. Proxy logs are grouped per remote node, with one LogSearcher per node, in a second
 * pool. search() builds both pools, runs them together, waits for both, then joins the local and
 * remote SearchResults. While the search runs, this object is the query status's handler, so
 * getCurrentStatus turns per-log progress into a percentage text. stop, pause and
 * waitForPauseCompletion act on the same two pool fields, which search() clears when it ends.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * A logs searcher that handles index search execution within several logs and combines the results
 *
 */
public class LogsSearcher implements JobStatusHandler {

	/**
	 * Query to run; its getLbmsIds() lists the logs to search, and every per-log or per-node query
	 * is cloned from it.
	 */
	protected LogSearchQuery searchQuery;
	
	protected UserContext userContext;
	
	protected String initiator;
	
	/**
	 * Passed to both pools as their job status, and its original text is returned by
	 * getCurrentStatus when the query has no log ids.
	 */
	protected JobStatus status;

	/**
	 * Pool of per-log searchers for local logs; null when no local log was found or after search()
	 * or stop() ends.
	 */
	protected ThreadsUtilization threadsUtilization;

	/**
	 * Pool of one searcher per remote node; null when the query has no proxy logs or after
	 * search() or stop() ends.
	 */
	protected ThreadsUtilization remoteLogsThreadsUtilization;

	/**
	 * Filled by updateLbmIdsMaps from the proxy logs: each local log id points to its remote node.
	 */
	protected HashMap<String, XplgNode> lbmIdsToXplgNodes;
	
	/**
	 * Filled together with lbmIdsToXplgNodes: each local proxy log id points to the log id used on
	 * the remote node.
	 */
	protected HashMap<String, String> lbmIdsToRemoteLbmIds;

	/**
	 * Set only through its setter and cleared to null when search() ends.
	 */
	protected String[] awaitingSearchers = null;
	
	protected HashMap<String, SearchState> partialSearchers = null;
	
	/**
	 * Set by pause(); waitForPauseCompletion waits only while it is true. It is never reset here.
	 */
	boolean paused = false;
	
	/**
	 * Read once for each instance; waitForPauseCompletion waits at most this many milliseconds
	 * (1000 by default).
	 */
	protected long MAX_PAUSE_DELAY = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logsSearcher.maxPauseDelay",1000L);
	
	/** Number format **/
    protected static final DecimalFormat decFormat = new DecimalFormat("#.##");
    
	/**
	 * Formats percentages with at most two decimals, so 37.5 stays "37.5" and 33.3333 becomes
	 * "33.33".
	 */
	protected final static Logger log = Logger.getLogger(LogsSearcher.class);
	
	
	/** Search info consumer **/
	private SearchInfoConsumer searchInfoConsumer;
	
	/**
	 * When set, search() passes it the per-log results map of the local pool after the results are
	 * combined.
	 */
	public void setSearchInfoConsumer(SearchInfoConsumer consumer) {
		searchInfoConsumer = consumer;
	}
		
	/**
	 * Main method - search within all the logs that were associated in the object with the search params defined
	 */
	public SearchResults search() {
		
		// A missing query or log-id list returns null before any pool is built.
		if(searchQuery == null) {
			return null;
		}
		
		String[] logsIds = searchQuery.getLbmsIds();
		
		if(logsIds == null) {
			return null;
		}
		
		// Fills threadsUtilization and remoteLogsThreadsUtilization; either may stay null when
		// there are no logs of that kind.
		createThreadsUtilization();
		
		// Registers this object as the status handler for the whole run; the finally block removes
		// it again.
		if(searchQuery.getStatus() != null) {
			searchQuery.getStatus().setStatusHandler(this);
		}
		
		// Both pools are submitted before either is waited on, so local and remote searches run at
		// the same time.
		if(threadsUtilization != null) {			
			threadsUtilization.submit();
		}
		
		if(remoteLogsThreadsUtilization != null) {			
			remoteLogsThreadsUtilization.submit();
		}
		
		if(threadsUtilization != null) {			
			threadsUtilization.waitForCompletion();
		}
		
		if(remoteLogsThreadsUtilization != null) {			
			remoteLogsThreadsUtilization.waitForCompletion();
		}
		
		/* combine the search results */
		
		SearchResults result = null;
		
		try {
			
			// Local results come first. If there are none, the remote results become the result;
			// otherwise they are added to the local object. With no pools at all, null is
			// returned.
			if(threadsUtilization != null) {
				ResourceConsumptionInfo info = threadsUtilization.getInfo();
				if(info instanceof LogSearchResourceConsumptionInfo) {
					result = ((LogSearchResourceConsumptionInfo)info).getSearchResults();
				}
			}
			
			if(remoteLogsThreadsUtilization != null) {
				ResourceConsumptionInfo info = remoteLogsThreadsUtilization.getInfo();
				if(info instanceof LogSearchResourceConsumptionInfo) {
					if(result == null) {
						result = ((LogSearchResourceConsumptionInfo)info).getSearchResults();
					} else {
						SearchResults tmp = ((LogSearchResourceConsumptionInfo)info).getSearchResults();						
						result.addResults(tmp);
					}
				}
			}
			
			if(searchInfoConsumer != null) {
				// Must run before the finally block, which clears threadsUtilization;
				// getLogsToSearchResults would then return null.
				searchInfoConsumer.accept(getLogsToSearchResults());
			}
			
		} finally {
			// Clearing the pools lets stop() and getCurrentStatus see that no search is running.
			threadsUtilization = null;
			remoteLogsThreadsUtilization = null;
			awaitingSearchers = null;
			if(searchQuery.getStatus() != null) {
				searchQuery.getStatus().setStatusHandler(null);
			}
		}
		
		return result;
				
	}
		
		
	/**
	 * Returns the current searching status
	 */
	@Override
	public String getCurrentStatus() {
		
		// Reads the log ids before the null check on searchQuery further down, so it needs a query
		// to be set.
		String[] lbmIds = searchQuery.getLbmsIds();
				
		// The pool field is copied once, so both lookups below use the same pool even if search()
		// or stop() clears the field meanwhile.
		ThreadsUtilization threadsUtilization = this.threadsUtilization;
		
		HashMap<String, JobStatus> startedSearchers = getStartedSearchers(threadsUtilization);
		
		HashSet<String> completedSearchers = getCompletedSearchers(threadsUtilization);
		
		// Complex queries report at most the index-search share of the progress, while simple
		// queries go up to 100.
		double maxIndexSearchPercentage = searchQuery.isComplex()?DefaultSearcherHelper.INDEX_SEARCH_PERCENTAGE:100;
				
		if(lbmIds == null || lbmIds.length <= 0) {
			return status == null ?null: (status.getOriginalCurrentStatus());
		}

		// summarize the number of processed logs
		
		double total = (double)lbmIds.length ;
		double count = 0;
		
		// Only the local pool is checked, so proxy logs add nothing to count. A finished log
		// counts 1 and a running one counts its percent/100: with 4 logs, one done and one at 50%,
		// count=1.5 and d=1.5*100/4=37.5.
		for(int i=0; i<lbmIds.length; i++) {
			String lbmId = lbmIds[i];
			if(completedSearchers != null && completedSearchers.contains(lbmId)) {
				count++;
			} else {
				if(startedSearchers != null && startedSearchers.containsKey(lbmId)) {
					JobStatus logSearcherStatus = startedSearchers.get(lbmId);
					if(logSearcherStatus != null) {
						count +=  logSearcherStatus.getPrecentPosition()/(double)100;
					}
				}
			}
		}
		
		double d = (count*maxIndexSearchPercentage/total);
		
		// Caps d at 100 in case a searcher reports more than 100 percent.
		if(d > 100) {
			d = 100;
		}
		
		DecimalFormat format = (DecimalFormat)decFormat.clone();
		return (searchQuery == null || searchQuery.isComplex()) ? "Executing query (completed "+format.format(d)+"%)" : "Search in progress ("+ format.format(d) + "%)";
		
	}
	
	/**
	 * Get the per-log search results
	 */
	protected Map getLogsToSearchResults() {
		if(threadsUtilization != null) {
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo) {
				return ((LogSearchResourceConsumptionInfo)info).getLogsToSearchResults();
			}
		}
		return null;
	}
	
	/**
	 * Check which searchers are started already
	 * 
	 * @param threadsUtilization
	 */
	protected HashMap<String, JobStatus> getStartedSearchers(ThreadsUtilization threadsUtilization) {
		if(threadsUtilization != null) {
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo) {
				return ((LogSearchResourceConsumptionInfo)info).getStartedSearchers();
			}
		}
		
		return null;
	}

	
	/**
	 * Check which searchers are completed already
	 * 
	 * @param threadsUtilization
	 */
	protected HashSet<String> getCompletedSearchers(ThreadsUtilization threadsUtilization) {
		if(threadsUtilization != null) {
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo) {
				return ((LogSearchResourceConsumptionInfo)info).getCompletedSearchers();
			}
		}
		
		return null;
	}

	
	
	/**
	 * Create the threads utilizers for the local and the remote logs
	 */
	protected ThreadsUtilization createThreadsUtilization() {
				
		// The base thread count for the searchEngine resource; gadget searches below may only
		// lower it.
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(null, "searchEngine", true);
		
		// if it is gadget - restrict number of threads for better load
		if(searchQuery != null && searchQuery.isGadgetSearch) {
			// Both limits default to -1 (off). Example: 8 CPUs with 0.5 per CPU gives 4. That
			// replaces maxSearchers when it is -1 or larger than 4, and numThreads drops to 4 if
			// it was higher.
			int maxSearchers = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("logsSearcher.gadget.maxSearchers", -1);
			double maxSearchersPerCpu = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("logsSearcher.gadget.maxSearchersPerCpu", -1.0);
			
			if(maxSearchersPerCpu > 0) {
				int searchers = (int)(Runtime.getRuntime().availableProcessors() * maxSearchersPerCpu);
				// The int cast can round to 0 (for example 1 CPU * 0.5), so at least one searcher
				// is kept.
				if(searchers == 0) {
					searchers = 1;
				}
				if(maxSearchers == -1 || searchers < maxSearchers) {
					maxSearchers = searchers;
				}
			}
			
			if(maxSearchers > 0 && maxSearchers < numThreads) {
				numThreads = maxSearchers;
			}
		}
		
		SiteManagment mgmt = SiteManagment.getInstance();
		
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		
		HashMap<String, XplgNode> xplgNodes = new HashMap<String, XplgNode>();
		HashMap<String, List<String>> xplgNodesLbmIds = new HashMap<String, List<String>>(); 
		HashMap<String, HashMap<String,String>> xplgNodesLbmIdsToRemoteLbmIds = new HashMap<String, HashMap<String,String>>();
		HashMap<String, HashMap<String,String>> xplgNodesRemoteLbmIdsToLbmIds = new HashMap<String, HashMap<String,String>>();
		
		String[] logsIds = searchQuery.getLbmsIds();	
		
		boolean hasLocalLbms = false;

		// Each log id is routed by its module member: unknown ids are skipped, PROXY_LOG_TYPE logs
		// are grouped per remote node, and the others get a local searcher.
		for(int i = 0 ; i < logsIds.length; i++) {
			String lbmId = logsIds[i];
			
			LogSearchQuery query = null;	
			try {
								
				try {
					ModuleMember mm = mgmt.getModuleMember(lbmId);
					if(mm == null) {
						continue;
					}
					String lbmType = mm.getLogType();
					if(lbmType != null && lbmType.equals("PROXY_LOG_TYPE")) {
						updateRemoteLbmAccount(lbmId, xplgNodes, xplgNodesLbmIds, xplgNodesLbmIdsToRemoteLbmIds, xplgNodesRemoteLbmIdsToLbmIds);
						continue;
					}	
				} catch (IOException e1) {
					log.error("Failed to fetch module member of log " + lbmId, e1); 
					continue;
				}
				
				LogSearcher searcher = new LogSearcher();
				
				// Each local searcher gets a clone limited to one log and its own JobStatus, so
				// its progress can be tracked per log. A clone failure is logged and skips only
				// that log.
				query = (LogSearchQuery)searchQuery.clone();
				query.setLbmsIds(new String[] { lbmId });
				
				query.setStatus(new JobStatus());
				searcher.setSearchQuery(query);
	
				searcher.init();
				
				q.push(searcher);
				
				hasLocalLbms = true;
				
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone query " + searchQuery, e);
			}
			
		}
		
		if(hasLocalLbms) {
		
			// Built only when at least one local searcher was queued. numberOfLogs counts all
			// query ids, proxy logs included.
			threadsUtilization = new ThreadsUtilization("searchEngine", numThreads, q);
			
			threadsUtilization.setJobStatus(status);
			
			LogSearchResourceConsumptionInfo logSearchResourceConsumptionInfo = new LogSearchResourceConsumptionInfo();
			
			logSearchResourceConsumptionInfo.setNumberOfLogs(logsIds.length);
					
			threadsUtilization.setInfo(logSearchResourceConsumptionInfo);
			
		}
		
		// One searcher per remote node gets all of that node's local log ids plus both id maps, so
		// it can translate ids to and from the remote node.
		if(xplgNodes != null && xplgNodes.size() > 0) {
			
			OptimizedResourceConsumersQueue qr = new OptimizedResourceConsumersQueue();
			
			// A clone failure leaves the loop, so no remote pool is built and the lookup maps are
			// not filled.
			try {
			
				Iterator<String> it = xplgNodes.keySet().iterator();
				
				LogSearchQuery query = null;
				while(it.hasNext()) {
					
					String xplgNodeId = it.next();
					
					XplgNode xplgNode = xplgNodes.get(xplgNodeId);
					
					List<String> xplgNodeLbmIds = xplgNodesLbmIds.get(xplgNodeId);
					
					String[] lbmIds = xplgNodeLbmIds.toArray(new String[xplgNodeLbmIds.size()]);
					
					HashMap<String, String> lbmIdsToRemoteLbmIds = xplgNodesLbmIdsToRemoteLbmIds.get(xplgNodeId);
					
					HashMap<String, String> remoteLbmIdsToLbmIds = xplgNodesRemoteLbmIdsToLbmIds.get(xplgNodeId);
					
					query = (LogSearchQuery)searchQuery.clone();
					query.setLbmsIds(lbmIds);
					
					LogSearcher searcher = new LogSearcher();
					searcher.setSearchQuery(query);
					
					searcher.setXplgNode(xplgNode);
					
					searcher.setLbmIdsToRemoteLbmIds(lbmIdsToRemoteLbmIds);
					
					searcher.setRemoteLbmIdsToLbmIds(remoteLbmIdsToLbmIds);
					
					qr.push(searcher);
					
					
				}
				
				// Uses the same thread limit as the local pool.
				remoteLogsThreadsUtilization = new ThreadsUtilization("searchEngine", numThreads, qr);
				
				remoteLogsThreadsUtilization.setJobStatus(status);
				
				LogSearchResourceConsumptionInfo logSearchResourceConsumptionInfo = new LogSearchResourceConsumptionInfo();
				
				logSearchResourceConsumptionInfo.setNumberOfLogs(logsIds.length);
						
				remoteLogsThreadsUtilization.setInfo(logSearchResourceConsumptionInfo);
				
				updateLbmIdsMaps(xplgNodes, xplgNodesLbmIds, xplgNodesLbmIdsToRemoteLbmIds);
				
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone query " + searchQuery, e);
			}
			
		}
		
		return threadsUtilization;	
		
	}

	
	/**
	 * Update maps of lbmIds to xplgNodes and of local lbmIds to remote
	 * 
	 * @param xplgNodes
	 * @param xplgNodesLbmIds
	 * @param xplgNodesLbmIdsToRemoteLbmIds
	 */
	protected void updateLbmIdsMaps(HashMap<String, XplgNode> xplgNodes, 
									HashMap<String, List<String>> xplgNodesLbmIds, 
									HashMap<String, HashMap<String,String>> xplgNodesLbmIdsToRemoteLbmIds) {
		
		// Flattens the per-node tables into one map from log id to node and one from log id to
		// remote log id.
		HashMap<String, XplgNode> lbmIdsToXplgNodes = new HashMap<String, XplgNode>();
		HashMap<String, String> lbmIdsToRemoteLbmIds = new HashMap<String, String>();

		if(xplgNodesLbmIds != null && xplgNodesLbmIds.size() > 0) {
			
			lbmIdsToXplgNodes = new HashMap<String, XplgNode>();
			
			Iterator<Map.Entry<String, List<String>>> it = xplgNodesLbmIds.entrySet().iterator();
			
			while(it.hasNext()) {
				
				Map.Entry<String, List<String>> entry = it.next();
				
				String xplgNodeId = entry.getKey();
				
				XplgNode xplgNode = xplgNodes.get(xplgNodeId);
				
				// Log ids of a node missing from xplgNodes are left out of the node map, but their
				// remote-id pairs are still merged.
				if(xplgNode != null) {
					
					List<String> lbmIds = entry.getValue();
					
					if(lbmIds != null && lbmIds.size() > 0) {
						
						for(int i = 0 ; i < lbmIds.size() ; i++) {
							
							String lbmId = lbmIds.get(i);
							
							lbmIdsToXplgNodes.put(lbmId, xplgNode);
							
						}
					}
				}
			
				HashMap<String, String> xplgNodeLbmIdsToRemoteLbmIds = xplgNodesLbmIdsToRemoteLbmIds.get(xplgNodeId);
				
				if(xplgNodeLbmIdsToRemoteLbmIds != null) {
					
					lbmIdsToRemoteLbmIds.putAll(xplgNodeLbmIdsToRemoteLbmIds);
					
				}
				
			}	
		
			// The fields are replaced only when at least one node had log ids, so an empty input
			// keeps the old maps.
			this.lbmIdsToXplgNodes = lbmIdsToXplgNodes;
			this.lbmIdsToRemoteLbmIds = lbmIdsToRemoteLbmIds;
		
		
		}
		
		
	}

	
	/**
	 * Update the tables for retrieving the remote lbms accounts
	 * 
	 * @param logId
	 * @param xplgNodes
	 * @param xplgNodesLbmIds
	 * @param xplgNodesLbmIdsToRemoteLbmIds
	 * @param xplgNodesRemoteLbmIdsToLbmIds
	 */
	public static void updateRemoteLbmAccount(String logId, HashMap<String, XplgNode> xplgNodes, 
												HashMap<String, List<String>> xplgNodesLbmIds, 
												HashMap<String, HashMap<String,String>> xplgNodesLbmIdsToRemoteLbmIds,
												HashMap<String, HashMap<String,String>> xplgNodesRemoteLbmIdsToLbmIds) {
		
		
		
		// Reads the log's DataBuilder/RemoteZalmerio settings; a log without them changes none of
		// the tables.
		Element e = LogAdminHelper.getBrowserElem(logId);
		
		if(e != null) {
			
			Element builderElem = XMLUtil.getFirstElementByTagName(e, "DataBuilder");
			if(builderElem != null) {
				Element elem = XMLUtil.getFirstElementByTagName(builderElem, "RemoteZalmerio");
				if(elem != null) {
					CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
					XplgNode node = null ;
					
					// remoteAccountId is preferred; an empty or missing value falls back to
					// remoteZalmeRioId.
					String remoteZalmeRioId = XMLUtil.getAttribute(elem, "remoteAccountId", null);				
					if(remoteZalmeRioId == null || remoteZalmeRioId.length() == 0) {
						remoteZalmeRioId = XMLUtil.getAttribute(elem, "remoteZalmeRioId", null);
					}
										
					// Only the first log of a node id creates its entries. The node comes from the
					// cloud manager or is built from host, port, protocol (default http) and
					// context. Later logs of the same node reuse the lists made here.
					if(remoteZalmeRioId != null && remoteZalmeRioId.length() > 0 && !xplgNodes.containsKey(remoteZalmeRioId)) {
						node = cmgr.getNodeById(remoteZalmeRioId);
						
						if(node == null) {
							String host = XMLUtil.getAttribute(elem, "host","");
							String port = XMLUtil.getAttribute(elem, "port","");
							String protocol = XMLUtil.getAttribute(elem, "protocol","http");

							String context = elem.getAttribute("context");
							
							node = new XplgNode();
							
							node.setHost(host);
							node.setPort(port);
							node.setCommType(protocol);
							node.setContext(context);
							
							node.setId(remoteZalmeRioId);
							
						}
						xplgNodes.put(remoteZalmeRioId, node);
						xplgNodesLbmIds.put(remoteZalmeRioId, new ArrayList<String>());							
						xplgNodesLbmIdsToRemoteLbmIds.put(remoteZalmeRioId, new HashMap<String,String>());	
						xplgNodesRemoteLbmIdsToLbmIds.put(remoteZalmeRioId, new HashMap<String,String>());	
					}
					
					String remoteLogId = XMLUtil.getAttribute(elem, "remoteLogId", null);
					// Records the pair both ways. Without a node id the lookups return null, so
					// nothing is recorded.
					if(remoteLogId != null && remoteLogId.length() > 0) {
						List<String> logIds = xplgNodesLbmIds.get(remoteZalmeRioId);
						if(logIds != null) {
							logIds.add(logId);
						}
						
						HashMap<String,String> lbmIdsToRemoteLbmIds = xplgNodesLbmIdsToRemoteLbmIds.get(remoteZalmeRioId);	
						if(lbmIdsToRemoteLbmIds != null) {
							lbmIdsToRemoteLbmIds.put(logId, remoteLogId);
						}
						
						HashMap<String,String> remoteLbmIdsToLbmIds = xplgNodesRemoteLbmIdsToLbmIds.get(remoteZalmeRioId);	
						if(remoteLbmIdsToLbmIds != null) {
							remoteLbmIdsToLbmIds.put(remoteLogId, logId);
						}
						
						
					}
				}				
			}
		}
	}
	
	/**
	 * Stop and reset the internal state of this object
	 * 
	 */
	public void stop() {
		// Stops both pools and drops them; unlike pause(), nothing is left for
		// waitForPauseCompletion to inspect.
		if(threadsUtilization != null) {
			threadsUtilization.stop();
			threadsUtilization = null;
		}	
		if(remoteLogsThreadsUtilization != null) {
			remoteLogsThreadsUtilization.stop();
			remoteLogsThreadsUtilization = null;
		}	
	}
	
	
	/**
	 * Give a command to pause this search job
	 * 
	 */
	public void pause() {
		
		// The flag is set first, and the pools are stopped but kept, so their started and finished
		// searchers can still be read.
		setPaused(true);
		
		if(threadsUtilization != null) {
			threadsUtilization.stop();			
		}	
		
		if(remoteLogsThreadsUtilization != null) {
			remoteLogsThreadsUtilization.stop();
		}	
		
	}
	
	
	/**
	 * Wait until pause finishes
	 * 
	 */
	public void waitForPauseCompletion() {
		
		// Polls every 50 ms until the local pool holds one result per started searcher, or
		// MAX_PAUSE_DELAY passes. An interrupt ends the wait and keeps the thread's interrupt flag set.
		if(paused && threadsUtilization != null) {
			ResourceConsumptionInfo info = threadsUtilization.getInfo();
			if(info instanceof LogSearchResourceConsumptionInfo) {
				LogSearchResourceConsumptionInfo logSearchResourceConsumptionInfo = (LogSearchResourceConsumptionInfo)info;
				
				HashMap<String, JobStatus> startedSearchers = logSearchResourceConsumptionInfo.getStartedSearchers();
				Map logsToSearchResults = logSearchResourceConsumptionInfo.getLogsToSearchResults();
				if(startedSearchers != null && logsToSearchResults != null) {
					int size = startedSearchers.size();
					long start = System.currentTimeMillis();
					while(System.currentTimeMillis() - start < MAX_PAUSE_DELAY && logsToSearchResults.size() != size) {					
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
						logsToSearchResults = logSearchResourceConsumptionInfo.getLogsToSearchResults();
					}				
					
				}
			}			
		}
	}
	/**
	 * Check whether the lbmId is associated with a remote 
	 * 
	 * @param lbmId
	 */
	public boolean hasXplgNodeId(String lbmId) {
		// True only after createThreadsUtilization has mapped proxy logs in this instance.
		return (lbmIdsToXplgNodes != null && lbmIdsToXplgNodes.containsKey(lbmId)) ;
	}
	
	
	/**
	 * Get the remote xplogNode if any, or null
	 * 
	 * @param lbmId
	 */
	public XplgNode getXplgNodeByLbmId(String lbmId) {
		if(lbmIdsToXplgNodes != null) {
			return lbmIdsToXplgNodes.get(lbmId);
		}
		return null;
	}
	
	
	/**
	 * Get the remote xplgNode the lbmId supplied maps to, or null
	 * 
	 * @param lbmId
	 */
	public XplgNode getRemoteLbmIdByLbmId(String lbmId) {
		// Looks up the same lbmIdsToXplgNodes map as getXplgNodeByLbmId and returns a node.
		if(lbmIdsToXplgNodes != null) {
			return lbmIdsToXplgNodes.get(lbmId);
		}
		return null;
	}
	
	/**
	 * Get the list of consumers awaiting in the local threads utilizer
	 */
	public List<ResourceConsumer> getAwaitingConsumers() {
		
		// Only the local pool's queue is returned; remote node searchers are not included.
		if(threadsUtilization != null) {
			
			return threadsUtilization.getAwaitingConsumers();
		}
		
		return null;
	}

	
	/**
	 * Fixed value; the computed progress of this handler appears only in the getCurrentStatus
	 * text.
	 */
	@Override
	public long getPosition() {
		return 0;
	}

	@Override
	public long getTotalSize() {		
		return 0;
	}

	/**
	 * Always -1; the real percentage is worked out only in getCurrentStatus.
	 */
	@Override
	public double getPrecentPosition() {
		return -1;
	}

	public LogSearchQuery getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(LogSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public HashMap<String, XplgNode> getLbmIdsToXplgNodes() {
		return lbmIdsToXplgNodes;
	}

	public void setLbmIdsToXplgNodes(HashMap<String, XplgNode> lbmIdsToXplgNodes) {
		this.lbmIdsToXplgNodes = lbmIdsToXplgNodes;
	}

	public HashMap<String, String> getLbmIdsToRemoteLbmIds() {
		return lbmIdsToRemoteLbmIds;
	}

	public void setLbmIdsToRemoteLbmIds(
			HashMap<String, String> lbmIdsToRemoteLbmIds) {
		this.lbmIdsToRemoteLbmIds = lbmIdsToRemoteLbmIds;
	}

	public String[] getAwaitingSearchers() {
		return awaitingSearchers;
	}

	public void setAwaitingSearchers(String[] awaitingSearchers) {
		this.awaitingSearchers = awaitingSearchers;
	}

	public HashMap<String, SearchState> getPartialSearchers() {
		return partialSearchers;
	}

	public void setPartialSearchers(HashMap<String, SearchState> partialSearchers) {
		this.partialSearchers = partialSearchers;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
}
