/*
 * The node's SSH activity settings: the default connection pool policy of SSH accounts and the
 * shortest session timeout allowed.
 */
package zalmerio.eye.site;

import zalmerio.eye.media.telsh.TelnetAccountPolicy;

public class TelShActivityManager
{
	/** One minute. */
	public static final long MINIMUM_SESSION_TIMEOUT_INTERVAL = 60000L;

	private static TelShActivityManager instance;

	public static synchronized TelShActivityManager getInstance()
	{
		if (instance == null)
			instance = new TelShActivityManager();
		return instance;
	}

	/**
	 * The default policy: connections kept 30 minutes, no session limit, no pooling, no agent
	 * forwarding.
	 */
	public TelnetAccountPolicy getDefaultTelnetAccountPolicy()
	{
		TelnetAccountPolicy policy = new TelnetAccountPolicy();
		policy.setDefault(true);
		policy.setPoolTimeoutInterval(30 * 60000L);
		policy.setPoolTimeoutIntervalValueType("min");
		return policy;
	}
}
