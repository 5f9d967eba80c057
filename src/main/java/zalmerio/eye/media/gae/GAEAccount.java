/*
 * A Google App Engine account (type "gae"): e-mail and password.
 */
package zalmerio.eye.media.gae;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.PasswordAttribute;
import zalmerio.eye.util.XMLUtil;

public class GAEAccount extends Account
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "gae";

	{
		// This instance initializer makes every GAEAccount name GAEMedia as the media that
		// verifies it.
		mediaClass = GAEMedia.class.getName();
	}

	protected String email;
	protected String password;

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (email != null)
			elem.setAttribute("email", email);
		// The password is written and read back through the same PasswordAttribute pair, so its
		// stored form is whatever that helper produces. Don't set the attribute directly.
		PasswordAttribute.write(elem, "password", password);
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		email = XMLUtil.getAttribute(elem, "email", null);
		password = PasswordAttribute.read(elem, "password");
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Google App Engine";
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	/**
	 * Overrides Account's password. GAEMedia sends this value as the Passwd form field.
	 */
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
}
