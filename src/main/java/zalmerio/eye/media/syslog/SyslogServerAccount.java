/*
 * The account of a syslog server of this node: its protocol as its type ("syslogUdpServer" or
 * "syslogTcpServer"), the port it listens on, and the patterns naming the logs it feeds.
 */
package zalmerio.eye.media.syslog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

/**
 * Listener account whose type string selects UDP or TCP. Its XML form adds a port attribute and
 * one LogNamePattern child per pattern to the element ListenerAccount builds.
 */
public class SyslogServerAccount extends ListenerAccount {
	private static final long serialVersionUID = 1L;
	public static final String UDP_TYPE = "syslogUdpServer";
	public static final String TCP_TYPE = "syslogTcpServer";

	/**
	 * Starts as UDP, and setConfiguration also falls back to UDP when the type attribute is
	 * absent.
	 */
	protected String type = UDP_TYPE;
	protected int port;
	protected List<String> logNamePatterns = new ArrayList<String>();

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("port", String.valueOf(port));
		for (String pattern : logNamePatterns) {
			Element patternElem = doc.createElement("LogNamePattern");
			patternElem.setAttribute("pattern", pattern);
			elem.appendChild(patternElem);
		}
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		type = XMLUtil.getAttribute(elem, ATT_ACC_TYPE, UDP_TYPE);
		// A missing port attribute gives 0, while a non-numeric one makes Integer.parseInt throw
		// NumberFormatException.
		port = Integer.parseInt(XMLUtil.getAttribute(elem, "port", "0"));
		// Cleared first so that applying a configuration twice replaces the patterns instead of
		// appending to them.
		logNamePatterns.clear();
		for (Element patternElem : XMLUtil.getChildsElementsByTagName(elem, "LogNamePattern")) {
			// DOM getAttribute returns an empty string for a LogNamePattern element without a
			// pattern attribute, so such an element adds "".
			logNamePatterns.add(patternElem.getAttribute("pattern"));
		}
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getTypeForDisplay() {
		// Any type other than exactly TCP_TYPE displays as "Syslog UDP", including null or an
		// unknown string.
		return TCP_TYPE.equals(type) ? "Syslog TCP" : "Syslog UDP";
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public List<String> getLogNamePatterns() {
		// Returns the list the account holds, so changes made through it are written by the next
		// getConfiguration.
		return logNamePatterns;
	}
}
