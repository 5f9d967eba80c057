/*
 * An account of an external medium (type "external"), such as an S3 bucket: the kind of external
 * medium and its configuration as JSON.
 */
package zalmerio.eye.media.ext;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class ExternalAccount extends Account
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "external";

	protected String externalAccountType;
	protected JSONObject configuration = new JSONObject();

	public ExternalAccount()
	{
	}

	public ExternalAccount(String externalAccountType)
	{
		this.externalAccountType = externalAccountType;
	}

	/**
	 * The JSON configuration is kept encrypted, as it holds the keys of the medium.
	 */
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (externalAccountType != null)
			elem.setAttribute("externalAccountType", externalAccountType);
		try
		{
			elem.setAttribute("configuration", CryptoUtil.encryptToHex(configuration.toJSONString()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Failed to encrypt the configuration of account " + getAccountName(), e);
		}
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		externalAccountType = XMLUtil.getAttribute(elem, "externalAccountType", null);
		String conf = elem.getAttribute("configuration");
		try
		{
			configuration = conf.isEmpty() ? new JSONObject() : (JSONObject) new JSONParser().parse(CryptoUtil.decryptFromHex(conf));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Failed to read the configuration of account " + getAccountName(), e);
		}
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return externalAccountType == null ? "External" : externalAccountType;
	}

	public String getExternalAccountType()
	{
		return externalAccountType;
	}

	/**
	 * The secret key of the configuration (of an S3 account).
	 */
	@Override
	public String getPassword()
	{
		return configuration == null ? null : (String) configuration.get("secretKey");
	}

	/**
	 * ms the medium waits to connect, from "connectionTimeOut" of the configuration; -1 (none)
	 * when unset.
	 */
	public long getConnectionTimeOut()
	{
		Object timeout = configuration == null ? null : configuration.get("connectionTimeOut");
		return timeout instanceof Number ? ((Number) timeout).longValue() : -1;
	}

	public JSONObject getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(JSONObject configuration)
	{
		this.configuration = configuration;
	}
}
