/*
 * The account of an HTTP listener of this node: the logs it receives go under its module (the
 * folder of the logs tree named by moduleId and moduleName).
 */
package zalmerio.eye.media.httplistener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.XMLUtil;

public class HttpListenerAccount extends ListenerAccount {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "httpListener";

	protected String moduleId;
	protected String moduleName;

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (moduleId != null)
			elem.setAttribute("moduleId", moduleId);
		if (moduleName != null)
			elem.setAttribute("moduleName", moduleName);
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		moduleId = XMLUtil.getAttribute(elem, "moduleId", null);
		moduleName = XMLUtil.getAttribute(elem, "moduleName", null);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getTypeForDisplay() {
		return "HTTP Listener";
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
}
