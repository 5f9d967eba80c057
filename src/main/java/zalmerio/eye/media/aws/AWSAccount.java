/*
 * An AWS account (type "aws"): its access key id and secret access key.
 */
package zalmerio.eye.media.aws;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.PasswordAttribute;
import zalmerio.eye.util.XMLUtil;

/**
 * The instance initializer sets the medium to AWSMedia before any constructor body runs, so
 * MediaManager finds it through mediaClass.
 */
public class AWSAccount extends Account
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "aws";

	{
		mediaClass = AWSMedia.class.getName();
	}

	protected String accessKeyId;
	protected String secretAccessKey;

	@Override
	public Element getConfiguration(Document doc)
	{
		// The access key id is stored in plain text and only when set, while the secret goes
		// through PasswordAttribute, which stores it encrypted and leaves it out when null or
		// empty.
		Element elem = super.getConfiguration(doc);
		if (accessKeyId != null)
			elem.setAttribute("accessKeyId", accessKeyId);
		PasswordAttribute.write(elem, "secretAccessKey", secretAccessKey);
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		accessKeyId = XMLUtil.getAttribute(elem, "accessKeyId", null);
		// A secret that is absent or fails to decrypt reads back as null, and AWSMedia then builds
		// its credentials with that value.
		secretAccessKey = PasswordAttribute.read(elem, "secretAccessKey");
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "AWS";
	}

	public String getAccessKeyId()
	{
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId)
	{
		this.accessKeyId = accessKeyId;
	}

	/**
	 * The secret access key.
	 */
	@Override
	public String getPassword()
	{
		// AWSMedia reads the secret through this method; setSecretAccessKey sets the value it
		// returns.
		return secretAccessKey;
	}

	public void setSecretAccessKey(String secretAccessKey)
	{
		this.secretAccessKey = secretAccessKey;
	}
}
