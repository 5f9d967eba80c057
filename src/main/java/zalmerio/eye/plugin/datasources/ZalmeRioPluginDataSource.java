/*
 * The program's side of a data-source plugin: it creates the plugin subpart's instance through
 * PluginManager and gives it its configuration; getPluginDS returns that instance.
 */
package zalmerio.eye.plugin.datasources;

import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractDataSource;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;

public class ZalmeRioPluginDataSource {
	private static final Logger log = Logger.getLogger(ZalmeRioPluginDataSource.class);

	private final PluginKey pluginKey;
	private final ConfigurationDetails configurationDetails;
	/**
	 * Stays null until init succeeds, since it is assigned only after the subpart's own init
	 * returns.
	 */
	private Object pluginDS;

	public ZalmeRioPluginDataSource(PluginKey pluginKey, ConfigurationDetails configurationDetails) {
		this.pluginKey = pluginKey;
		this.configurationDetails = configurationDetails;
	}

	public void init() throws Exception {
		// Each call makes a new instance with the plugin's class loader; a key that no installed
		// plugin has throws here.
		Object instance = PluginManager.getInstance().createSubpartInstance(pluginKey);
		// The class comes from plugin.json, so its type is checked before the cast, and a subpart
		// of another kind throws.
		if (!(instance instanceof AbstractDataSource))
			throw new IllegalArgumentException("Plugin " + pluginKey + " is not a data source");
		((AbstractDataSource) instance).init(configurationDetails);
		// Assigned last, so a failed init leaves getPluginDS returning the earlier value.
		pluginDS = instance;
		log.debug("Created data source of plugin " + pluginKey);
	}

	public Object getPluginDS() {
		return pluginDS;
	}
}
