/*
 * The node's listeners: for each listener account, the logs it feeds, and for each listener's
 * internal log, its listener account. The listener accounts are kept in the address book; a new
 * installation reads its first ones from conf/accounts/predefinedAccounts.json.
 */
package zalmerio.eye.media.listeners;

import java.io.File;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.core.type.TypeReference;

import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

public class ListenersManager {
	private static final Logger log = Logger.getLogger(ListenersManager.class);
	private static ListenersManager instance;

	protected ConcurrentHashMap<String, ListenerAccountLogInfo> internalLogs = new ConcurrentHashMap<String, ListenerAccountLogInfo>();
	protected ConcurrentHashMap<String, HashMap<String, ListenerLogInfo>> listenerLogs = new ConcurrentHashMap<String, HashMap<String, ListenerLogInfo>>();

	public static synchronized ListenersManager getInstance() {
		if (instance == null) {
			instance = new ListenersManager();
		}
		return instance;
	}

	public ListenerAccountLogInfo getListenerAccountLogInfoFromLbmId(String lbmId) {
		return internalLogs.get(lbmId);
	}

	public HashMap<String, ListenerLogInfo> getListenerLogs(String listenerAccountInfoId) {
		return listenerLogs.get(listenerAccountInfoId);
	}

	/**
	 * The listener accounts of the JSON file ({"syslogListeners":[…],"httpListeners":[…],
	 * "sapListeners":[…]}); empty when the file is missing or can't be read (logged).
	 */
	public Optional<OobListenersAccounts> loadListeners(String path) {
		if (!new File(path).isFile()) {
			log.info("No listeners file " + path);
			return Optional.empty();
		}
		return Optional.ofNullable(JSONUtil.readFromFile(new TypeReference<OobListenersAccounts>() {}, path));
	}

	/** Names the logs the syslog listener feeds by the pattern too (once). */
	public void addLogNamePattern(SyslogServerAccount listener, String pattern) {
		if (pattern != null && !listener.getLogNamePatterns().contains(pattern)) {
			listener.getLogNamePatterns().add(pattern);
		}
	}

	/** Adds the HTTP listener to the address book, its logs going under the module. */
	public void addHttpListenerAccount(HttpListenerAccount listener, String moduleId, String moduleName) {
		listener.setModuleId(moduleId);
		listener.setModuleName(moduleName);
		AddressBook.getInstance().addAccount(listener);
	}
}
