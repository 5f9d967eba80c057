/*
 * An installed plugin, as read from plugin.json in its folder under home/plugins/: its id,
 * display name, version, the folder of its default configuration (relative to the plugin's
 * folder) and its subparts. The folder and the class loader of its jars are set when it is loaded.
 */
package zalmerio.eye.plugin;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PluginMetadata {
	private String id;
	private String displayName;
	private String version;
	private String defaultConfDir = "conf";
	private List<PluginSubpartMetadata> subparts = new ArrayList<>();
	@JsonIgnore
	private File pluginDir;
	@JsonIgnore
	private ClassLoader classLoader;

	@JsonIgnore
	public PluginKey getPluginKey() {
		return new PluginKey(id);
	}
}
