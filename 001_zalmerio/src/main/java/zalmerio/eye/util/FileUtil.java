/*
 * Static helpers on files and folders.
 */
package zalmerio.eye.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileUtil
{
	private static final Logger log = Logger.getLogger(FileUtil.class);

	/**
	 * The paths of the file system roots of this machine ("/", or the drives "C:\\" ...).
	 */
	public static List<String> getRootDirs()
	{
		List<String> result = new ArrayList<String>();
		for (File root : File.listRoots())
		{
			result.add(root.getPath());
		}
		return result;
	}
}
