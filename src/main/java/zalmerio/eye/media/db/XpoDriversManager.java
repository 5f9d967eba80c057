/*
 * The kinds of databases the node knows, read from conf/db/xpoDrivers.json of the home folder (a
 * JSON array of XpoDriverInfo); read again when the home folder changes.
 */
package zalmerio.eye.media.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;

public class XpoDriversManager
{
	public static final String DRIVERS_FILE = "conf/db/xpoDrivers.json";

	private static XpoDriversManager instance;

	private String root;
	private List<XpoDriverInfo> drivers;

	public static synchronized XpoDriversManager getInstance()
	{
		if (instance == null)
			instance = new XpoDriversManager();
		return instance;
	}

	@SuppressWarnings("rawtypes")
	public synchronized List getAllDriversList()
	{
		if (drivers == null || !Configuration.ZALMERIO_ROOT_PATH.equals(root))
		{
			root = Configuration.ZALMERIO_ROOT_PATH;
			drivers = JSONUtil.readFromFile(new TypeReference<List<XpoDriverInfo>>() {}, root + DRIVERS_FILE);
			if (drivers == null)
				drivers = new ArrayList<XpoDriverInfo>();
		}
		return new ArrayList<XpoDriverInfo>(drivers);
	}

	/**
	 * The driver of the id, or null.
	 */
	public XpoDriverInfo getDriverById(String id)
	{
		for (Object driver : getAllDriversList())
		{
			if (((XpoDriverInfo) driver).getId().equals(id))
				return (XpoDriverInfo) driver;
		}
		return null;
	}
}
