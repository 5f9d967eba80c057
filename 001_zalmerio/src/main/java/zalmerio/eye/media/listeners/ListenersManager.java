/*
 * The node's listeners: for each listener account, the logs it feeds, and for each listener's
 * internal log, its listener account. The program defines no listener accounts yet.
 */
package zalmerio.eye.media.listeners;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ListenersManager {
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
}
