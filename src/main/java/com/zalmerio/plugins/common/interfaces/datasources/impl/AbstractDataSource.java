/*
 * Base of a data-source plugin (plugin SDK): the program creates the plugin's class, gives it
 * its configuration with init, and asks verifyConnection whether the configured source can be
 * reached.
 */
package com.zalmerio.plugins.common.interfaces.datasources.impl;

import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

public abstract class AbstractDataSource {

	protected ConfigurationDetails configurationDetails;

	public void init(ConfigurationDetails configurationDetails) throws Exception {
		this.configurationDetails = configurationDetails;
	}

	public ConfigurationDetails getConfigurationDetails() {
		return configurationDetails;
	}

	public abstract boolean verifyConnection(XplgRequest request) throws Exception;
}
