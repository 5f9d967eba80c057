/*
 * Facts about the system the node runs on.
 */
package zalmerio.tools;

public class ZalmerioSystemInfo
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
