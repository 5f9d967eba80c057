/*
 * Checksum check of synced files (Checksum element, JSON "checksum"): the digest algorithm
 * (default MD5) that compares each source file with its repository copy, and who is mailed on a
 * mismatch.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lombok.Data;
import zalmerio.eye.util.XMLUtil;

@Data
public class SyncLogsChecksumConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String algorithm = "MD5";
	protected String mailRecipients;

	public void setConfiguration(Element elem) {
		algorithm = XMLUtil.getAttribute(elem, "algorithm", algorithm);
		mailRecipients = XMLUtil.getAttribute(elem, "mailRecipients", mailRecipients);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement("Checksum");
		elem.setAttribute("algorithm", algorithm);
		if (mailRecipients != null)
			elem.setAttribute("mailRecipients", mailRecipients);
		return elem;
	}
}
