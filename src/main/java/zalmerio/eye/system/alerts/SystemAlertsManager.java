/*
 * The node's own alerts: written to the log4j logger "systemalerts" (the system alerts log) and
 * kept in memory. An alert of one key is sent again only after the interval of its policy, the
 * setting systemAlerts.<policyId>.interval (ms, default 0: each time).
 */
package zalmerio.eye.system.alerts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class SystemAlertsManager {
	private static final Logger alertsLog = Logger.getLogger("systemalerts");

	private static SystemAlertsManager instance;

	protected final List<SystemAlert> alerts = new ArrayList<SystemAlert>();
	protected final HashMap<String, Long> lastSent = new HashMap<String, Long>();
	/** The alert handler factories of the plugins that send alerts, by plugin key (JSON). */
	protected final HashMap<String, Object> handlerFactories = new HashMap<String, Object>();

	public static synchronized SystemAlertsManager getInstance() {
		if (instance == null)
			instance = new SystemAlertsManager();
		return instance;
	}

	public synchronized boolean shouldSendAlert(int level, String key, String policyId) {
		long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("systemAlerts." + policyId + ".interval", 0L);
		Long last = lastSent.get(key);
		return last == null || System.currentTimeMillis() - last >= interval;
	}

	public synchronized void addAlert(SystemAlert alert) {
		alerts.add(alert);
		lastSent.put(alert.getKey(), alert.getTime());
		alertsLog.warn("[" + alert.getPolicyId() + "] " + alert.getKey() + ": " + alert.getText());
	}

	public synchronized List<SystemAlert> getAlerts() {
		return new ArrayList<SystemAlert>(alerts);
	}

	public synchronized Object getSystemAlertsHandlerFactory(String pluginKeyJson) {
		return handlerFactories.get(pluginKeyJson);
	}

	public synchronized void setSystemAlertsHandlerFactory(String pluginKeyJson, Object factory) {
		handlerFactories.put(pluginKeyJson, factory);
	}
}
