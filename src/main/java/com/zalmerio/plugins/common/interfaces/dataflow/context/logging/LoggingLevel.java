/*
 * Levels of the messages a data flow writes to its logging context.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

public enum LoggingLevel
{
	DEBUG, INFO, WARN, ERROR
}
