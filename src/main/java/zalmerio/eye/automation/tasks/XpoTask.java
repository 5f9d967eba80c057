/*
 * A task the node runs on its schedule or on request (a log sync ...). Its settings are kept as
 * XML in the task manager's store (setConfiguration / getConfiguration) and sent to other nodes
 * as JSON; execute() does the work, execute(context) runs it for a user.
 */
package zalmerio.eye.automation.tasks;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class XpoTask implements Cloneable, Serializable, XmlCofingFile {
	private static final long serialVersionUID = 1L;

	public static final String XPO_TASK_TAG = "xpoTask";

	protected static final Logger log = Logger.getLogger(XpoTask.class);

	protected String id;
	protected String name;
	protected String description;
	protected boolean disabled = false;
	protected boolean masterOnly = false;
	protected String assignedNode;
	protected XpoScheduledOperation schedOp;
	protected JobStatus status = new JobStatus();

	@JsonIgnore
	protected transient TaskExecutionContext executionContext;

	public abstract void execute();

	/** Runs the task for the context's user. */
	public void execute(TaskExecutionContext context) {
		this.executionContext = context;
		execute();
	}

	public abstract String getType();

	/** The class that turns this task into its model of the task lists; none by default. */
	public String getModelConverterClass() {
		return null;
	}

	public String getClassKey() {
		return getClass().getName();
	}

	/** Runs only with a valid licence. */
	@JsonIgnore
	public boolean shouldBeExecutedByLicense() {
		return ZalmerioLicenseManager.getInstance().isValid();
	}

	/** Marks the task as running; false when it already runs. */
	public boolean register() {
		return XpoTaskManager.getInstance().register(this);
	}

	public void unRegister() {
		XpoTaskManager.getInstance().unRegister(this);
	}

	public void setConfiguration(Element elem) {
		id = XMLUtil.getAttribute(elem, "id", id);
		name = XMLUtil.getAttribute(elem, "name", name);
		description = XMLUtil.getAttribute(elem, "description", description);
		disabled = XMLUtil.getAttribute(elem, "disabled", disabled);
		masterOnly = XMLUtil.getAttribute(elem, "masterOnly", masterOnly);
		assignedNode = XMLUtil.getAttribute(elem, "assignedNode", assignedNode);
		Element schedElem = XMLUtil.getFirstElementByTagName(elem, XpoScheduledOperation.SCHEDULE_TAG);
		if (schedElem != null) {
			schedOp = (XpoScheduledOperation) Configurator.createInstance(schedElem);
			if (schedOp != null)
				schedOp.setConfiguration(schedElem);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(XPO_TASK_TAG);
		elem.setAttribute(Configurator.CLASS_KEY_ATT, getClassKey());
		if (id != null)
			elem.setAttribute("id", id);
		if (name != null)
			elem.setAttribute("name", name);
		if (description != null)
			elem.setAttribute("description", description);
		elem.setAttribute("disabled", String.valueOf(disabled));
		elem.setAttribute("masterOnly", String.valueOf(masterOnly));
		if (assignedNode != null)
			elem.setAttribute("assignedNode", assignedNode);
		if (schedOp != null)
			elem.appendChild(schedOp.getConfiguration(doc));
		return elem;
	}

	/** A copy with its own status, to run beside the stored task. */
	public Object clone() throws CloneNotSupportedException {
		XpoTask task = (XpoTask) super.clone();
		task.status = new JobStatus();
		return task;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isMasterOnly() {
		return masterOnly;
	}

	public void setMasterOnly(boolean masterOnly) {
		this.masterOnly = masterOnly;
	}

	public String getAssignedNode() {
		return assignedNode;
	}

	public void setAssignedNode(String assignedNode) {
		this.assignedNode = assignedNode;
	}

	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}

	public JobStatus getStatus() {
		return status;
	}
}
