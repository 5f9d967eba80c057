/*
 * An SNMP account of the REST API (type "snmp"); the version is given by its name (VERSION_1,
 * VERSION_2).
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SNMPAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String host;
	protected int port;
	protected boolean useProxy;
	protected boolean sendToAgent;
	@Setter(lombok.AccessLevel.NONE)
	protected SNMPVersion version;

	/**
	 * Null stays null.
	 */
	public void setVersion(String version)
	{
		this.version = version == null ? null : SNMPVersion.valueOf(version);
	}
}
