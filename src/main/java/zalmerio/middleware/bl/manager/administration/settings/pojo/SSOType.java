/*
 * The single sign-on kinds of the general settings, by their type name.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

public enum SSOType
{
	SITEMINDER("siteminder"), WEBSEAL("webseal"), LDAP("ldap");

	private final String type;

	SSOType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
}
