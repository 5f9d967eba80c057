/*
 * The node's logs: for each log id its member entry, its open browsing manager, its information and
 * its XML configuration.
 */
package zalmerio.eye;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.LinearDataBuilder;

public class LogsManager {
	private static final Logger log = Logger.getLogger(LogsManager.class);

	private static LogsManager instance;

	protected ConcurrentHashMap<String, ModuleMember> members = new ConcurrentHashMap<String, ModuleMember>();
	protected ConcurrentHashMap<String, LogBrowsingManager> browsingManagers = new ConcurrentHashMap<String, LogBrowsingManager>();
	protected ConcurrentHashMap<String, LogInfo> logInfos = new ConcurrentHashMap<String, LogInfo>();
	protected ConcurrentHashMap<String, Element> configurations = new ConcurrentHashMap<String, Element>();

	public static synchronized LogsManager getInstance() {
		if (instance == null) {
			instance = new LogsManager();
		}
		return instance;
	}

	/**
	 * Registers a log: its member entry, its browsing manager and (may be null) its XML element.
	 */
	public void addLog(ModuleMember member, LogBrowsingManager lbm, Element configuration) {
		members.put(member.getId(), member);
		if (lbm != null) {
			browsingManagers.put(member.getId(), lbm);
		}
		if (configuration != null) {
			configurations.put(member.getId(), configuration);
		}
	}

	public ModuleMember getModuleMember(String logId) {
		return logId == null ? null : members.get(logId);
	}

	public LogBrowsingManager getLogBrowserManager(String logId) {
		return logId == null ? null : browsingManagers.get(logId);
	}

	public Element getConfiguration(String logId) {
		return logId == null ? null : configurations.get(logId);
	}

	public LogManager getLogManager(String logId) {
		return new LogManager(logId);
	}

	/**
	 * A request that opens a log offline, on the data of its store.
	 */
	public LbmRequest getLoadOfflineLbmRequest() {
		return new LbmRequest(true);
	}

	/**
	 * The log opened as the request asks: offline, a browsing manager over the log's store data;
	 * otherwise its registered browsing manager. Null for an unknown log.
	 */
	public LogBrowsingManager getLogBrowserManager(String logId, LbmRequest request) {
		if (request == null || !request.isLoadOffline()) {
			return getLogBrowserManager(logId);
		}
		if (logId == null || (!members.containsKey(logId) && !logInfos.containsKey(logId))) {
			return null;
		}
		LogInfo logInfo = getLogInfo(logId);
		return new LogBrowsingManager(logId, logInfo.getLbmName(), "store", new LinearDataBuilder(new StoreDataSource(logId)));
	}

	/**
	 * The log's information, created on first use.
	 */
	public LogInfo getLogInfo(String logId) {
		return logInfos.computeIfAbsent(logId, LogInfo::new);
	}
}
