/*
 * An account that is only a user and a password, for authenticating against a system.
 */
package zalmerio.eye.media.auth;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.PasswordAttribute;
import zalmerio.eye.util.XMLUtil;

/**
 * Concrete subclasses such as WinAuthenticationAccount supply the type and the medium; this class
 * only adds the user and the password to the stored element.
 */
public abstract class AuthenticationAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String user;
	protected String password;

	@Override
	public Element getConfiguration(Document doc)
	{
		// Starting from the base element keeps the shared attributes; the user is written only
		// when set, and PasswordAttribute stores the password encrypted, leaving it out when null
		// or empty.
		Element elem = super.getConfiguration(doc);
		if (user != null)
			elem.setAttribute("user", user);
		PasswordAttribute.write(elem, "password", password);
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing user reads back as null, and a password that is absent or can't be decrypted
		// also reads back as null.
		user = XMLUtil.getAttribute(elem, "user", null);
		password = PasswordAttribute.read(elem, "password");
	}

	public void setUser(String user)
	{
		this.user = user;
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
}
