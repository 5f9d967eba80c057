/*
 * The pools of SSH sessions of the node's SSH accounts. The SSH media (TelShMedia) opens a
 * session of its own for each verify, so the manager keeps no session: updating the pool of an
 * account only records it.
 */
package zalmerio.eye.media.telsh;

import org.apache.log4j.Logger;

public class TelShMediaPoolManager
{
	private static final Logger log = Logger.getLogger(TelShMediaPoolManager.class);

	private static TelShMediaPoolManager instance;

	public static synchronized TelShMediaPoolManager getInstance()
	{
		if (instance == null)
			instance = new TelShMediaPoolManager();
		return instance;
	}

	public void updatePool(TelnetAccount account)
	{
		log.debug("Pool of SSH account " + account.getAccountName() + " updated (enabled: " + account.isEnabled() + ")");
	}
}
