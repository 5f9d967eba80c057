/*
 * Free settings of a configuration (JSON object "settings"), such as flux.metrics.enabled.
 */
package zalmerio.eye.common.confmanager;

import java.io.Serializable;
import java.util.HashMap;

public class SettingsProps extends HashMap<String, Object> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The setting as a boolean (true/false or "true"/"false"); the default when absent. */
	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false")))
			return Boolean.parseBoolean(value.toString());
		return defaultValue;
	}

	public static SettingsProps getOrEmpty(SettingsProps settings) {
		return settings != null ? settings : new SettingsProps();
	}
}
