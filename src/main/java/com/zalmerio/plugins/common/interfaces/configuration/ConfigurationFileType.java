/*
 * The format of the configuration the program hands to a plugin (plugin SDK).
 */
package com.zalmerio.plugins.common.interfaces.configuration;

public enum ConfigurationFileType {
	JSON
}
