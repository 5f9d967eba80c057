/*
 * A kind of database the node can connect to: its type (also its id), name, JDBC driver class and
 * the template of its connection string, e.g. "jdbc:postgresql://{host}:{port}/{dbName}{extraInfo}".
 */
package zalmerio.eye.media.db;

public class XpoDriverInfo
{
	private String type;
	private String name;
	private String driverClass;
	private String urlTemplate;

	public String getId()
	{
		return type;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDriverClass()
	{
		return driverClass;
	}

	public void setDriverClass(String driverClass)
	{
		this.driverClass = driverClass;
	}

	public String getUrlTemplate()
	{
		return urlTemplate;
	}

	public void setUrlTemplate(String urlTemplate)
	{
		this.urlTemplate = urlTemplate;
	}
}
