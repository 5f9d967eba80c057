/*
 * The marketplace apps installed on the node. This program installs none, so (re)reading them
 * finds nothing; init logs that it ran.
 */
package zalmerio.eye.apps.manager;

import org.apache.log4j.Logger;

public class AppsManager
{
	private static final Logger log = Logger.getLogger(AppsManager.class);

	private static AppsManager instance;

	public static synchronized AppsManager getInstance()
	{
		if (instance == null)
			instance = new AppsManager();
		return instance;
	}

	public void init()
	{
		log.info("Marketplace apps reloaded: none installed");
	}
}
