/*
 * The configuration the program hands to a plugin instance (plugin SDK): its content (the
 * account's settings merged over the plugin's defaults), the plugin's default configuration
 * folder, a cache folder of its own and the module it serves.
 */
package com.zalmerio.plugins.common.interfaces.configuration;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

public class ConfigurationDetails {

	private final ConfigurationFileType configurationFileType;
	private String configurationDir;
	private String cachePath;
	private ZalmeRioModuleType zalmeRioModuleType;
	private String content;

	public ConfigurationDetails(ConfigurationFileType configurationFileType) {
		this.configurationFileType = configurationFileType;
	}

	public ConfigurationFileType getConfigurationFileType() {
		return configurationFileType;
	}

	public String getConfigurationDir() {
		return configurationDir;
	}

	public void setConfigurationDir(String configurationDir) {
		this.configurationDir = configurationDir;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public ZalmeRioModuleType getZalmeRioModuleType() {
		return zalmeRioModuleType;
	}

	public void setZalmeRioModuleType(ZalmeRioModuleType zalmeRioModuleType) {
		this.zalmeRioModuleType = zalmeRioModuleType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
