/*
 * An SSH account (type "ssh"): host, port, user and password or private key, the file transfer
 * connection type ("SFTP" or "SCP") and, optionally, its connection pool policy.
 */
package zalmerio.eye.media.telsh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.PasswordAttribute;
import zalmerio.eye.util.XMLUtil;

/**
 * SSH account kept as XML attributes. A null address, user or connection type is written as an
 * empty string, while a null key path is left out.
 */
public class TelnetAccount extends Account
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "ssh";

	{
		// Runs for every instance, so each SSH account names TelShMedia as its media class.
		mediaClass = TelShMedia.class.getName();
	}

	protected String netAddress;
	/**
	 * Default SSH port, which setConfiguration also uses when the port attribute is missing.
	 */
	protected int port = 22;
	protected String userName;
	protected String password;
	protected String typeOfConnecion = "SFTP";
	protected String privateKeyPath;
	protected boolean publicKey;

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// A null address is saved as "", and because of that it loads back as "" rather than null.
		elem.setAttribute("netAddress", netAddress == null ? "" : netAddress);
		elem.setAttribute("port", String.valueOf(port));
		elem.setAttribute("userName", userName == null ? "" : userName);
		PasswordAttribute.write(elem, "password", password);
		elem.setAttribute("typeOfConnection", typeOfConnecion == null ? "" : typeOfConnecion);
		// Omitted when null, so the null default in setConfiguration restores it as null.
		if (privateKeyPath != null)
			elem.setAttribute("privateKeyPath", privateKeyPath);
		elem.setAttribute("publicKey", String.valueOf(publicKey));
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// DOM getAttribute returns "" for a missing attribute, so netAddress and userName are
		// never null after loading.
		netAddress = elem.getAttribute("netAddress");
		// A non-numeric port makes Integer.parseInt throw NumberFormatException after netAddress
		// has already been replaced.
		port = Integer.parseInt(XMLUtil.getAttribute(elem, "port", "22"));
		userName = elem.getAttribute("userName");
		password = PasswordAttribute.read(elem, "password");
		typeOfConnecion = XMLUtil.getAttribute(elem, "typeOfConnection", "SFTP");
		privateKeyPath = XMLUtil.getAttribute(elem, "privateKeyPath", null);
		// Read with the boolean overload and a default of false when the attribute is absent.
		publicKey = XMLUtil.getAttribute(elem, "publicKey", false);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "SSH";
	}

	@Override
	public String getHost()
	{
		// Returns the same value as getNetAddress, through the Account contract.
		return netAddress;
	}

	public String getNetAddress()
	{
		return netAddress;
	}

	public void setNetAddress(String netAddress)
	{
		this.netAddress = netAddress;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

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

	public String getTypeOfConnecion()
	{
		return typeOfConnecion;
	}

	public void setTypeOfConnecion(String typeOfConnecion)
	{
		this.typeOfConnecion = typeOfConnecion;
	}

	public String getPrivateKeyPath()
	{
		return privateKeyPath;
	}

	public void setPrivateKeyPath(String privateKeyPath)
	{
		this.privateKeyPath = privateKeyPath;
	}

	public void setPublicKey(boolean publicKey)
	{
		this.publicKey = publicKey;
	}
}
