/*
 * Administration of this node: holds its server settings.
 */
package zalmerio.eye;

import org.apache.log4j.Logger;

public class SiteAdministrator
{
	private static final Logger log = Logger.getLogger(SiteAdministrator.class);

	protected ServerAdmin serverAdministrator = new ServerAdmin();

	public ServerAdmin getServerAdministrator()
	{
		return serverAdministrator;
	}
}
