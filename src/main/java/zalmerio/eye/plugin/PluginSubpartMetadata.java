/*
 * One subpart of an installed plugin, as read from the plugin's metadata file: its id, display
 * name and type, the class that implements it, its default configuration, the user-data fields to
 * encrypt and to show in an account's summary, its forms per module, and whether it can be
 * verified at all.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PluginSubpartMetadata implements Serializable {
	private static final long serialVersionUID = 1L;
	private String pluginId;
	private String id;
	private String displayName;
	private PluginSubtypes type;
	private String className;
	private boolean notVerifiable;
	/** A subpart that only brings resources (forms ...), offered nowhere as a source. */
	private boolean resourceOnly;
	private String imageKey;
	private List<String> secureFields;
	private Map<String, String> summeryFields;
	private Map<ZalmeRioModuleType, String> formsMap;

	@com.fasterxml.jackson.annotation.JsonIgnore
	public PluginKey getPluginKey() {
		return new PluginKey(pluginId, id);
	}

	private Map<String, Object> defaultConfiguration;
}
