/*
 * An SNMP account (type "snmp"): the agent host and port, the SNMP version (1 or 2), whether a proxy is used and whether the agent address is sent.
 */
package zalmerio.eye.media.snmp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;

public class SNMPAccount extends Account
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "snmp";

	{
		// The instance initializer runs before any constructor body, so every SNMPAccount names
		// SNMPMedia as its media class.
		mediaClass = SNMPMedia.class.getName();
	}

	protected String host;
	protected String port;
	/**
	 * SNMPMedia treats any value below 2 as SNMP v1 and 2 or above as v2c.
	 */
	protected int version = 1;
	protected boolean useProxy;
	protected boolean sendAgentAddress;

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// A null host or port is left out of the element, so setConfiguration reads it back as
		// null.
		if (host != null)
			elem.setAttribute("host", host);
		if (port != null)
			elem.setAttribute("port", port);
		// Version and both flags are always written, so a round trip keeps their exact values.
		elem.setAttribute("version", String.valueOf(version));
		elem.setAttribute("useProxy", String.valueOf(useProxy));
		elem.setAttribute("sendAgentAddress", String.valueOf(sendAgentAddress));
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		host = XMLUtil.getAttribute(elem, "host", null);
		port = XMLUtil.getAttribute(elem, "port", null);
		// A missing version attribute gives 1, while a non-numeric value such as "v2" makes
		// parseInt throw NumberFormatException.
		version = Integer.parseInt(XMLUtil.getAttribute(elem, "version", "1"));
		// Missing flag attributes read as false, matching the field defaults.
		useProxy = XMLUtil.getAttribute(elem, "useProxy", false);
		sendAgentAddress = XMLUtil.getAttribute(elem, "sendAgentAddress", false);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "SNMP";
	}

	/**
	 * The host verifier limiter keys on this host; a null host means attempts for this account are
	 * not counted.
	 */
	@Override
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public boolean isUseProxy()
	{
		return useProxy;
	}

	public void setUseProxy(boolean useProxy)
	{
		this.useProxy = useProxy;
	}

	public boolean isSendAgentAddress()
	{
		return sendAgentAddress;
	}

	public void setSendAgentAddress(boolean sendAgentAddress)
	{
		this.sendAgentAddress = sendAgentAddress;
	}
}
