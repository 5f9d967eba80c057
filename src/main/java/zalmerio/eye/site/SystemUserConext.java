/*
 * The context of the program itself, for work that no user asked for (start, upgrades, tasks).
 */
package zalmerio.eye.site;

public class SystemUserConext extends UserContext
{
	private static final long serialVersionUID = 1L;

	private static final SystemUserConext systemUserContext = new SystemUserConext();

	public static UserContext getSystemUserContext()
	{
		return systemUserContext;
	}
}
