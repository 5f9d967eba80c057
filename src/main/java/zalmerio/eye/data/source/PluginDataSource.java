/*
 * A data source served by a data-source plugin: init hands the account's settings (merged over
 * the plugin's defaults by PluginManagerHelper) to a new instance of the plugin's subpart.
 */
package zalmerio.eye.data.source;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.plugin.datasources.ZalmeRioPluginDataSource;

public class PluginDataSource {
	private static final Logger log = Logger.getLogger(PluginDataSource.class);

	private final PluginKey pluginKey;
	private final String userData;
	private ZalmeRioPluginDataSource zalmeRioPluginDataSource;

	public PluginDataSource(PluginKey pluginKey, String userData) {
		this.pluginKey = pluginKey;
		this.userData = userData;
	}

	public void init() throws Exception {
		ConfigurationDetails configurationDetails = PluginManagerHelper.createConfigurationFile(pluginKey, userData,
				ConfigurationFileType.JSON, ZalmeRioModuleType.ACCOUNT);
		ZalmeRioPluginDataSource dataSource = new ZalmeRioPluginDataSource(pluginKey, configurationDetails);
		dataSource.init();
		zalmeRioPluginDataSource = dataSource;
	}

	public ZalmeRioPluginDataSource getZalmeRioPluginDataSource() {
		return zalmeRioPluginDataSource;
	}
}
