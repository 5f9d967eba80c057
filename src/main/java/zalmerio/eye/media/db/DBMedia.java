/*
 * The database media: verify connects to the account's database through the JDBC driver of its
 * type, loaded from the driver files of lib/drivers/<type>/ in the home folder (where uploaded
 * drivers go), else from the class path. Its file filter picks the *.jar and *.zip files of such
 * a library folder.
 */
package zalmerio.eye.media.db;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

public class DBMedia implements Media
{
	private static final Logger log = Logger.getLogger(DBMedia.class);

	public static final String DRIVERS_DIR = "lib/drivers/";

	private String lastErrorMessage;

	@Override
	public boolean verify(Account account, boolean debugMode)
	{
		lastErrorMessage = null;
		DBAccount dbAccount = (DBAccount) account;
		File[] jars = new File(Configuration.ZALMERIO_ROOT_PATH + DRIVERS_DIR + dbAccount.getDriverType()).listFiles(new JarZipFilter());
		List<URL> urls = new ArrayList<URL>();
		try
		{
			for (int i = 0; jars != null && i < jars.length; i++)
				urls.add(jars[i].toURI().toURL());
			try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), DBMedia.class.getClassLoader()))
			{
				Driver driver = (Driver) Class.forName(dbAccount.getDriverName(), true, loader).getDeclaredConstructor().newInstance();
				Properties properties = new Properties();
				if (dbAccount.getUserName() != null)
					properties.setProperty("user", dbAccount.getUserName());
				if (dbAccount.getPassword() != null)
					properties.setProperty("password", dbAccount.getPassword());
				try (Connection connection = driver.connect(dbAccount.getConnectionString(), properties))
				{
					if (connection == null)
						throw new Exception("The driver " + dbAccount.getDriverName() + " does not take the connection string " + dbAccount.getConnectionString());
					if (debugMode)
						log.info("Connected to " + dbAccount.getConnectionString() + ": " + connection.getMetaData().getDatabaseProductName() + " "
								+ connection.getMetaData().getDatabaseProductVersion());
					return true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			lastErrorMessage = "The JDBC driver " + dbAccount.getDriverName() + " of " + dbAccount.getDriverType() + " is not installed";
		}
		catch (Exception e)
		{
			lastErrorMessage = "Could not connect to " + dbAccount.getConnectionString() + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
		}
		log.debug(lastErrorMessage);
		return false;
	}

	@Override
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}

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
