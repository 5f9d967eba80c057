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

	/** Whether HDFS sources are offered: the setting hadoop.enabled (default false). */
	public static boolean isHadoopEnabled()
	{
		return zalmerio.config.Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("hadoop.enabled", false);
	}
}
