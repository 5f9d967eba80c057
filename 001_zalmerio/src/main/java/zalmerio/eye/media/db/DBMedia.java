/*
 * The database media. In this build it holds only its file filter for driver archives, which
 * picks the *.jar and *.zip files of a library folder (used to build class loaders over such
 * folders).
 */
package zalmerio.eye.media.db;

import java.io.File;
import java.io.FileFilter;

import org.apache.log4j.Logger;

public class DBMedia
{
	private static final Logger log = Logger.getLogger(DBMedia.class);

	/**
	 * Accepts regular files whose name ends in .jar or .zip, in any letter case.
	 */
	public static class JarZipFilter implements FileFilter
	{
		@Override
		public boolean accept(File file)
		{
			String name = file.getName().toLowerCase();
			return file.isFile() && (name.endsWith(".jar") || name.endsWith(".zip"));
		}
	}
}
