/*
 * Writes an account's password to its XML element encrypted (hex, CryptoUtil) and reads it back.
 */
package zalmerio.eye.media;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.util.crypto.CryptoUtil;

public class PasswordAttribute
{
	private static final Logger log = Logger.getLogger(PasswordAttribute.class);

	public static void write(Element elem, String name, String password)
	{
		if (password == null || password.isEmpty())
			return;
		try
		{
			elem.setAttribute(name, CryptoUtil.encryptToHex(password));
		}
		catch (Exception e)
		{
			log.error("Failed to encrypt the password of account " + elem.getAttribute(Account.ATT_NAME), e);
		}
	}

	/**
	 * The decrypted password, or null when none is stored or it can't be decrypted.
	 */
	public static String read(Element elem, String name)
	{
		String hex = elem.getAttribute(name);
		if (hex.isEmpty())
			return null;
		try
		{
			return CryptoUtil.decryptFromHex(hex);
		}
		catch (Exception e)
		{
			log.error("Failed to decrypt the password of account " + elem.getAttribute(Account.ATT_NAME), e);
			return null;
		}
	}
}
