/*
 * The JDBC drivers of the database account types: which are installed (on the class path, or as
 * .jar/.zip files in lib/drivers/<type>/ of the home folder, where uploaded drivers go) and the
 * driver type of a stored database account. "other" and "datasources" name their driver in the
 * account itself, so they count as available.
 */
package zalmerio.middleware.bl.manager.administration.accounts;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

public class DBDriversHandler
{
	private static final Logger log = Logger.getLogger(DBDriversHandler.class);

	public static final String DRIVERS_DIR = DBMedia.DRIVERS_DIR;

	/**
	 * The driver type of the stored database account, or null when the id names no database
	 * account.
	 */
	public String getDbTypeFromAccountId(UserContext userContext, String accountId)
	{
		Account account = AddressBook.getInstance().getAccountById(accountId);
		return account instanceof DBAccount ? ((DBAccount) account).getDriverType() : null;
	}

	public boolean isDriverAvailable(String groupType)
	{
		if ("other".equals(groupType) || "datasources".equals(groupType))
			return true;
		XpoDriverInfo driverInfo = XpoDriversManager.getInstance().getDriverById(groupType);
		if (driverInfo == null)
			return false;
		File[] jars = getDriversDir(groupType).listFiles(new DBMedia.JarZipFilter());
		if (jars != null && jars.length > 0)
			return true;
		try
		{
			Class.forName(driverInfo.getDriverClass());
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public File getDriversDir(String groupType)
	{
		return new File(Configuration.ZALMERIO_ROOT_PATH + DRIVERS_DIR + groupType);
	}

	/**
	 * Stores a driver file of a known database type; the file name must be a plain .jar or .zip
	 * name.
	 */
	public File saveDriver(String groupType, String fileName, InputStream in) throws Exception
	{
		if (XpoDriversManager.getInstance().getDriverById(groupType) == null)
			throw new MiddlewareIllegalArgumentException("Unknown database type " + groupType);
		String lower = fileName == null ? "" : fileName.toLowerCase();
		if (!new File(lower).getName().equals(lower) || !(lower.endsWith(".jar") || lower.endsWith(".zip")))
			throw new MiddlewareIllegalArgumentException("The driver file must be a .jar or .zip file name");
		File dir = getDriversDir(groupType);
		dir.mkdirs();
		File file = new File(dir, fileName);
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		log.info("Stored the " + groupType + " driver " + file);
		return file;
	}
}
