/*
 * A Hadoop file system account (type "hdfs"): the name node host and port, and extra
 * parameters of the connection.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class HDFSAccount extends Account
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "hdfs";

	{
		// This instance initializer runs before any constructor body, so every HDFSAccount names
		// HDFSMedia as its media class.
		mediaClass = HDFSMedia.class.getName();
	}

	protected String host;
	protected int port;
	protected Properties parameters;

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (host != null)
			elem.setAttribute("host", host);
		// The port is always written, as "0" when unset. setConfiguration reads a missing port
		// back as 0, and a non-numeric value throws NumberFormatException.
		elem.setAttribute("port", String.valueOf(port));
		if (parameters != null)
			elem.setAttribute("parameters", ZalmerioUtil.getStringFromProperties(parameters));
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		host = XMLUtil.getAttribute(elem, "host", null);
		port = Integer.parseInt(XMLUtil.getAttribute(elem, "port", "0"));
		String params = XMLUtil.getAttribute(elem, "parameters", null);
		// The parameters travel as one string through ZalmerioUtil. Without the attribute they
		// stay null, and HDFSMedia then adds no user.name.
		parameters = params == null ? null : ZalmerioUtil.getPropertiesFromString(params);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Hadoop";
	}

	@Override
	public String getHost()
	{
		return host;
	}

	/**
	 * Sets the host that getHost returns and that HDFSMedia puts in the WebHDFS URL.
	 */
	public void setNetAddress(String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public Properties getParameters()
	{
		return parameters;
	}

	public void setParameters(Properties parameters)
	{
		this.parameters = parameters;
	}
}
