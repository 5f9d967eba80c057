/*
 * The node's logs: for each log id its member entry, its open browsing manager, its information and
 * its XML configuration. The logs defined in ROOT/conf/logs/logs.xml are loaded at start: a Log
 * element (id, name, type) whose DataBuilder/Files element names a folder (dir, under the home
 * folder unless absolute), the regular expression of its file names (pattern) and the date format
 * each record (one line) starts with (dateFormat); or a proxy log (of another node), whose
 * DataBuilder/RemoteZalmerio element names the node's account (remoteAccountId) and the log's id
 * there (remoteLogId).
 */
package zalmerio.eye;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataBuilder;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.data.log.store.StoreDataSource;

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

	public static final String LOGS_FILE = "conf/logs/logs.xml";

	/**
	 * Loads the logs of ROOT/conf/logs/logs.xml (none when the file is missing); a log that can't
	 * be read is skipped.
	 */
	public void loadLogs() {
		File file = new File(Configuration.ZALMERIO_ROOT_PATH + LOGS_FILE);
		if (!file.exists()) {
			return;
		}
		try {
			NodeList logs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getElementsByTagName("Log");
			for (int i = 0; i < logs.getLength(); i++) {
				Element e = (Element) logs.item(i);
				try {
					addLog(e);
				} catch (Exception ex) {
					log.error("Failed to load log " + e.getAttribute("id"), ex);
				}
			}
		} catch (Exception e) {
			log.error("Failed to load logs from " + file, e);
		}
	}

	/**
	 * Registers the log an XML Log element defines: its files, read one record per line, with the
	 * record time at the start of each line.
	 */
	public LogBrowsingManager addLog(Element e) throws Exception {
		String id = e.getAttribute("id");
		String name = XMLUtil.getAttribute(e, "name", id);
		String type = XMLUtil.getAttribute(e, "type", "log");
		Element builder = XMLUtil.getFirstElementByTagName(e, "DataBuilder");
		Element remote = XMLUtil.getFirstElementByTagName(builder, "RemoteZalmerio");
		if (remote != null) {
			String accountId = XMLUtil.getAttribute(remote, "remoteAccountId", XMLUtil.getAttribute(remote, "remoteZalmeRioId", null));
			XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(accountId);
			ProxyDataBuilder proxyBuilder = new ProxyDataBuilder(XMLUtil.getAttribute(remote, "remoteLogId", id), node == null ? null : node.createZalmeRioClientCommunication());
			proxyBuilder.setEnabled(node != null);
			ProxyLogBrowser lbm = new ProxyLogBrowser(id, name, proxyBuilder);
			addLog(new ModuleMember(id, name, ProxyLogBrowser.PROXY_LOG_TYPE), lbm, e);
			return lbm;
		}
		Element files = XMLUtil.getFirstElementByTagName(builder, "Files");
		File dir = new File(XMLUtil.getAttribute(files, "dir", "."));
		if (!dir.isAbsolute()) {
			dir = new File(Configuration.ZALMERIO_ROOT_PATH, dir.getPath());
		}
		MultiFilesDataSource ds = new MultiFilesDataSource(id, dir, XMLUtil.getAttribute(files, "pattern", null));
		ds.update();
		LogBrowsingManager lbm = new LogBrowsingManager(id, name, type, new LinearDataBuilder(ds));
		lbm.setRecordMask(new RecordMask(new String[] {"time", "message"}, 0, XMLUtil.getAttribute(files, "dateFormat", null)));
		addLog(new ModuleMember(id, name, type), lbm, e);
		return lbm;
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

	/** The ids of the registered logs. */
	public java.util.Set<String> getLogIds() {
		return members.keySet();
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
