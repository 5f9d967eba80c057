/*
 * The alert handler settings of a plugin that sends the node's system alerts: the plugin id,
 * the alert's name and description and the plugin's user data (JSON object text).
 */
package zalmerio.eye.system.alerts.plugins;

public class SystemAlertPluginHandlerFactory
{
	private final String id;
	private final String alertName;
	private final String desc;
	private final String userData;

	public SystemAlertPluginHandlerFactory(String id, String alertName, String desc, String userData)
	{
		this.id = id;
		this.alertName = alertName;
		this.desc = desc;
		this.userData = userData;
	}

	public String getId()
	{
		return id;
	}

	public String getAlertName()
	{
		return alertName;
	}

	public String getDesc()
	{
		return desc;
	}

	public String getUserData()
	{
		return userData;
	}
}
