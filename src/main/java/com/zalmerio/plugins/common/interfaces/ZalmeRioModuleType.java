/*
 * The program's modules that a plugin can serve (plugin SDK): a plugin's forms and configuration
 * are given per module.
 */
package com.zalmerio.plugins.common.interfaces;

public enum ZalmeRioModuleType {
	ACCOUNT,
	FORWARDER,
	MONITOR_ALERT,
	SHARE_SEARCH
}
