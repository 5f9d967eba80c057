/*
 * The notification kinds of the general settings, by their type name.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

public enum NotificationType
{
	EMAIL("email"), SNMP("snmp");

	private final String type;

	NotificationType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
}
