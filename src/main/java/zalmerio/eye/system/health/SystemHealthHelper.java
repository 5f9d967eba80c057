/*
 * Access to the system health repository of the nodes. The repository is not in this build, so
 * no host has health information.
 */
package zalmerio.eye.system.health;

import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;

public class SystemHealthHelper
{
	/**
	 * The health of the host, or null when none is known.
	 */
	public static SystemHealthRepositoryHostInfo getHostInfo(String host, int type, String accountId, String port)
	{
		return null;
	}
}
