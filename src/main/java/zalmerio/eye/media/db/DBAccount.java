/*
 * A database account (type "db"): the driver type (an XpoDriverInfo id, or "other"), the JDBC
 * driver class, the connection string and the credentials.
 */
package zalmerio.eye.media.db;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.PasswordAttribute;
import zalmerio.eye.util.XMLUtil;

/**
 * The instance initializer sets the medium to DBMedia, which loads driverName from the jars of
 * lib/drivers/<driverType>/ and connects with connectionString, userName and password.
 */
public class DBAccount extends Account
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "db";

	{
		mediaClass = DBMedia.class.getName();
	}

	/**
	 * The driver type names the folder under lib/drivers/ where DBMedia looks for driver files; an
	 * empty or missing folder leaves only the class path to load from.
	 */
	protected String driverType;
	/**
	 * DBMedia creates this Driver class through its no-argument constructor; a class it can't find
	 * gives the "not installed" message.
	 */
	protected String driverName;
	/**
	 * Passed to Driver.connect; a driver that returns null for it makes DBMedia report that the
	 * driver does not take this string.
	 */
	protected String connectionString;
	protected String userName;
	protected String password;
	protected String databaseType;

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Each non-null plain attribute is written under its own name, and a null one is left out,
		// so setConfiguration reads it back as null.
		for (String[] att : new String[][] {{"driverType", driverType}, {"driverName", driverName}, {"connectionString", connectionString}, {"userName", userName}, {"databaseType", databaseType}})
		{
			if (att[1] != null)
				elem.setAttribute(att[0], att[1]);
		}
		// Only the password is stored encrypted, and nothing is written when it is null or empty.
		PasswordAttribute.write(elem, "password", password);
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		driverType = XMLUtil.getAttribute(elem, "driverType", null);
		driverName = XMLUtil.getAttribute(elem, "driverName", null);
		connectionString = XMLUtil.getAttribute(elem, "connectionString", null);
		userName = XMLUtil.getAttribute(elem, "userName", null);
		databaseType = XMLUtil.getAttribute(elem, "databaseType", null);
		// The password is null when absent or when decryption fails, and DBMedia then sends the
		// driver no password property.
		password = PasswordAttribute.read(elem, "password");
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Database";
	}

	public String getDriverType()
	{
		return driverType;
	}

	public void setDriverType(String driverType)
	{
		this.driverType = driverType;
	}

	public String getDriverName()
	{
		return driverName;
	}

	public void setDriverName(String driverName)
	{
		this.driverName = driverName;
	}

	public String getConnectionString()
	{
		return connectionString;
	}

	public void setConnectionString(String connectionString)
	{
		this.connectionString = connectionString;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * DBMedia puts this into the driver's "password" property only when it is non-null, just as it
	 * does with userName and "user".
	 */
	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getDatabaseType()
	{
		return databaseType;
	}

	public void setDatabaseType(String databaseType)
	{
		this.databaseType = databaseType;
	}
}
