/*
 * Whether the logs copied into the repository are scanned into the node's logs
 * (LogsRepositoryScan element: scanLogs, parentModuleId, parentApplication). A value not set
 * here is taken from the parent configuration (task, then node, then directory).
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class LogsRepositoryScanConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String LOGS_REPOSITORY_SCAN_TAG = "LogsRepositoryScan";

	protected Boolean scanLogs;
	protected String parentModuleId;
	protected String parentApplication;
	protected LogsRepositoryScanConfiguration parentRepositoryScanConfig;

	/** The scan configuration of the element's LogsRepositoryScan child, or null without one. */
	public static LogsRepositoryScanConfiguration createLogsRepositoryScanConfiguration(Element elem) {
		Element scanElem = elem == null ? null : XMLUtil.getFirstElementByTagName(elem, LOGS_REPOSITORY_SCAN_TAG);
		if (scanElem == null)
			return null;
		LogsRepositoryScanConfiguration conf = new LogsRepositoryScanConfiguration();
		if (scanElem.hasAttribute("scanLogs"))
			conf.scanLogs = XMLUtil.getAttribute(scanElem, "scanLogs", false);
		conf.parentModuleId = XMLUtil.getAttribute(scanElem, "parentModuleId", null);
		conf.parentApplication = XMLUtil.getAttribute(scanElem, "parentApplication", null);
		return conf;
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOGS_REPOSITORY_SCAN_TAG);
		if (scanLogs != null)
			elem.setAttribute("scanLogs", String.valueOf(scanLogs));
		if (parentModuleId != null)
			elem.setAttribute("parentModuleId", parentModuleId);
		if (parentApplication != null)
			elem.setAttribute("parentApplication", parentApplication);
		return elem;
	}

	public boolean isScanLogs() {
		if (scanLogs != null)
			return scanLogs;
		return parentRepositoryScanConfig != null && parentRepositoryScanConfig.isScanLogs();
	}

	public void setScanLogs(boolean scanLogs) {
		this.scanLogs = scanLogs;
	}

	public void setParentRepositoryScanConfig(LogsRepositoryScanConfiguration parentRepositoryScanConfig) {
		this.parentRepositoryScanConfig = parentRepositoryScanConfig;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}

	public void setParentApplication(String parentApplication) {
		this.parentApplication = parentApplication;
	}
}
