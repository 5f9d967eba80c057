/*
 * Rules attached to an account, kept as an <AccountPolicy classKey=".."> child of the account's
 * element; subclasses add their own attributes.
 */
package zalmerio.eye.media;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

public class AccountPolicy implements XmlCofingFile, Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ACCOUNT_POLICY_TAG = "AccountPolicy";

	public AccountPolicy() {
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ACCOUNT_POLICY_TAG);
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}

	public void setConfiguration(Element elem) {
	}
}
