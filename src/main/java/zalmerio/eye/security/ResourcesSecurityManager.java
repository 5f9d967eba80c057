/*
 * The file filters that keep a user to the files it may reach. The program's users carry no
 * file restrictions of their own (conf/security/users.properties holds only passwords and the
 * admin flag), so a user's filter is the filter it was given; null means no restriction.
 */
package zalmerio.eye.security;

import java.io.FileFilter;

import zalmerio.eye.site.UserContext;

public class ResourcesSecurityManager
{
	private static ResourcesSecurityManager instance;

	public static synchronized ResourcesSecurityManager getInstance()
	{
		if (instance == null)
			instance = new ResourcesSecurityManager();
		return instance;
	}

	/**
	 * The filter of the files the user may list, on top of the given one.
	 */
	public FileFilter createFilefilter(FileFilter fileFilter, UserContext userContext)
	{
		return fileFilter;
	}

	/**
	 * The filter of the files whose content the user may read, on top of the given one.
	 */
	public static FileFilter createFileContentFileFilter(FileFilter fileFilter, UserContext userContext)
	{
		return getInstance().createFilefilter(fileFilter, userContext);
	}
}
