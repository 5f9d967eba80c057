/*
 * Static helpers on file paths as users and other nodes give them.
 */
package zalmerio.eye.util;

public class FileSystemUtils
{
	/**
	 * The path with '/' separators and no repeated ones; with removeTrailingSeparator, without a
	 * trailing one, except for a root ("/", "C:/"). Null and "" give "", which names the roots.
	 */
	public static String normalizePath(String path, boolean removeTrailingSeparator)
	{
		if (path == null)
			return "";
		String result = path.trim().replace('\\', '/').replaceAll("/{2,}", "/");
		if (removeTrailingSeparator && result.length() > 1 && result.endsWith("/") && !result.matches("[A-Za-z]:/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}
}
