/*
 * What the system health repository knows of a host: whether work can be run on it.
 */
package zalmerio.eye.system.health.repository;

public class SystemHealthRepositoryHostInfo
{
	private boolean runnable;

	public SystemHealthRepositoryHostInfo(boolean runnable)
	{
		this.runnable = runnable;
	}

	public boolean canBeRun()
	{
		return runnable;
	}
}
