/*
 * Static helpers on files and folders.
 */
package zalmerio.eye.util;

import org.apache.log4j.Logger;

public class FileUtil
{
	private static final Logger log = Logger.getLogger(FileUtil.class);
}
