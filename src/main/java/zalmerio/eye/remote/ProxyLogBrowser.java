/*
 * An open proxy log (type "PROXY_LOG_TYPE"): a log of another node shown here; its builder is a
 * ProxyDataBuilder, and the remote log itself is described by a browsing manager with the remote
 * id.
 */
package zalmerio.eye.remote;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;

public class ProxyLogBrowser extends LogBrowsingManager {
	public static final String PROXY_LOG_TYPE = "PROXY_LOG_TYPE";

	protected LinearBrowsingManager logBrowsingManager;

	public ProxyLogBrowser(String id, String name, ProxyDataBuilder builder) {
		super(id, name, PROXY_LOG_TYPE, builder);
		this.logBrowsingManager = new LinearBrowsingManager(builder.getRemoteLogId(), name, null, builder);
	}

	/** The remote log as seen on its own node (its id there). */
	public LinearBrowsingManager getLogBrowsingManager() {
		return logBrowsingManager;
	}
}
