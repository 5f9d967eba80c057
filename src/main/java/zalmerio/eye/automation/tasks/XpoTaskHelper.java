/*
 * Builds a task from its JSON, whose "classKey" names the task class.
 */
package zalmerio.eye.automation.tasks;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.JSONUtil;

public class XpoTaskHelper {
	private static final Logger log = Logger.getLogger(XpoTaskHelper.class);

	/** The task, or null when the JSON names no task class. */
	public static XpoTask getXpoTaskFromJson(JsonNode node) {
		if (node == null || !node.hasNonNull(Configurator.CLASS_KEY_ATT))
			return null;
		Object instance = Configurator.createInstance(node.get(Configurator.CLASS_KEY_ATT).asText());
		if (!(instance instanceof XpoTask)) {
			log.error("Not a task: " + node);
			return null;
		}
		return (XpoTask) JSONUtil.parseJSONFromString(instance.getClass(), node.toString());
	}
}
