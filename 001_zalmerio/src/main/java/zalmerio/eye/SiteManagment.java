/*
 * Registry of the node's managers, created once at start.
 */
package zalmerio.eye;

import org.apache.log4j.Logger;

public class SiteManagment
{
	private static final Logger log = Logger.getLogger(SiteManagment.class);

	private static SiteManagment instance;

	public static synchronized SiteManagment getInstance()
	{
		if (instance == null)
		{
			instance = new SiteManagment();
		}
		return instance;
	}
}
