/*
 * Holds one sync-logs notification setup: the notification types it reacts to, the XpoTask list to
 * run, and three delivery flags. setConfiguration fills it from a Notifications element, and
 * getConfiguration writes the same attributes plus a Tasks child back, so the two round-trip. JSON
 * builds tasks through setJsonTasks instead. Flag defaults come from system properties at
 * construction.
 */
package zalmerio.flux.tasks.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskHelper;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

@Log4j
public class SyncLogsNotificationsConfiguration implements XmlCofingFile, Serializable {
	public static final String TASKS_TAG = "Tasks";
	public static final String SYNC_LOGS_NOTIFICATIONS_TAG = "Notifications";
	public static final String ATT_SUPPORTED_TYPES = "supportedTypes";
	public static final String ATT_SEND_FOR_EACH = "sendForEach";
	public static final String ATT_SEND_IN_BACKGROUND = "sendInBackground";
	public static final String ATT_SEND_AT_END = "sendAtEnd";

	private static final long serialVersionUID = 30354706232550398L;

	/**
	 * No code here assigns it, so it stays null and getConfiguration takes the branch that
	 * rebuilds the attribute from supportedTypes.
	 */
	protected String supportedTypesStr = null;
	@Getter
	@Setter
	protected Set<SyncLogsNotificationType> supportedTypes = new HashSet<>();
	protected List<XpoTask> tasks = new ArrayList<>();
	@Getter
	@Setter
	protected boolean sendForEach = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.notifications.sendForEach", false);
	@Getter
	@Setter
	protected boolean sendInBackground = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.notifications.sendInBackground", false);
	@Getter
	@Setter
	protected boolean sendAtEnd = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.notifications.sendAtEnd", !sendForEach);

	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		// This local shadows the field of the same name, which is why the field stays null.
		String supportedTypesStr = elem.getAttribute(ATT_SUPPORTED_TYPES);
		if (StringUtil.isEmpty(supportedTypesStr)) {
			supportedTypesStr = Configuration.getInstance().getPropertiesManager()
					.getProperty("tasks.logssync.notifications.supportedTypes",
							"FILE_COMPLETED");
		}
		if (StringUtil.isNotEmpty(supportedTypesStr)) {
			String[] arr = supportedTypesStr.split(",");
			for (String s : arr) {
				// Empty pieces from ",," are skipped; an unknown name makes valueOf throw
				// IllegalArgumentException and stops the parse.
				if (s.trim().length() > 0) {
					SyncLogsNotificationType syncLogsNotificationType = SyncLogsNotificationType
							.valueOf(s.trim().toUpperCase());
					supportedTypes.add(syncLogsNotificationType);
				}
			}
		}

		Element tasksElem = XMLUtil.getFirstElementByTagName(elem, TASKS_TAG);
		if (tasksElem != null) {
			List<Element> childsElementsByTagName = XMLUtil.getChildsElementsByTagName(tasksElem, "xpoTask");
			for (Element element : childsElementsByTagName) {
				// The instance is built from the element and then reads its own settings from it;
				// a null result is skipped.
				XpoTask task = (XpoTask) Configurator.createInstance(element);
				if (task != null) {
					task.setConfiguration(element);
					tasks.add(task);
				}
			}
		}

		// Current values are the fallbacks; sendAtEnd is not recomputed from a newly read
		// sendForEach.
		setSendForEach(XMLUtil.getAttribute(elem, ATT_SEND_FOR_EACH, sendForEach));
		setSendInBackground(XMLUtil.getAttribute(elem, ATT_SEND_IN_BACKGROUND, sendInBackground));
		setSendAtEnd(XMLUtil.getAttribute(elem, ATT_SEND_AT_END, sendAtEnd));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYNC_LOGS_NOTIFICATIONS_TAG);
		elem.setAttribute("classKey", this.getClass().getName());

		if (supportedTypesStr != null) {
			elem.setAttribute(ATT_SUPPORTED_TYPES, supportedTypesStr);
		} else if (supportedTypes != null && supportedTypes.size() > 0) {
			String result = supportedTypes.stream().map(Enum::name).collect(Collectors.joining(","));
			if (result != null && result.length() > 0) {
				elem.setAttribute(ATT_SUPPORTED_TYPES, result);
			}
		}
		// The flags are always written, so a round trip keeps them even when the source element
		// lacked them.
		elem.setAttribute(ATT_SEND_FOR_EACH, String.valueOf(isSendForEach()));
		elem.setAttribute(ATT_SEND_IN_BACKGROUND, String.valueOf(isSendInBackground()));
		elem.setAttribute(ATT_SEND_AT_END, String.valueOf(isSendAtEnd()));

		if (tasks != null && !tasks.isEmpty()) {
			Element tasksElem = doc.createElement(TASKS_TAG);
			if (tasksElem != null) {
				elem.appendChild(tasksElem);
				for (XpoTask task : tasks) {
					Element taskElem = task.getConfiguration(doc);
					if (taskElem != null) {
						tasksElem.appendChild(taskElem);
					}
				}
			}
		}

		return elem;
	}

	@JsonProperty("tasks")
	public List<XpoTask> getTasks() {
		return tasks;
	}

	@JsonIgnore
	public void setTasks(List<XpoTask> tasks) {
		this.tasks = tasks;
	}

	@JsonProperty("tasks")
	public void setJsonTasks(List<JsonNode> nodes) {
		if (nodes != null) {
			List<XpoTask> list = new ArrayList<XpoTask>();
			XpoTaskManager.getSingletonInstance();
			for (JsonNode node : nodes) {
				XpoTask xpoTaskFromJson = XpoTaskHelper.getXpoTaskFromJson(node);
				if (xpoTaskFromJson != null) {
					list.add(xpoTaskFromJson);
				}
			}
			setTasks(list);
		}
	}
}
