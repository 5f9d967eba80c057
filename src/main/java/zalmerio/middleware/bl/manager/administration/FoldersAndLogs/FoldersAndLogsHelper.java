/*
 * Ids of the folders-and-logs tree: the UI names a module "Module-<core id>".
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs;

public class FoldersAndLogsHelper
{
	public static final String MODULE_PREFIX = "Module-";

	/**
	 * "Module-12" gives "12"; an id without the prefix is returned as it is.
	 */
	public static String getCoreId(String id)
	{
		return id != null && id.startsWith(MODULE_PREFIX) ? id.substring(MODULE_PREFIX.length()) : id;
	}
}
