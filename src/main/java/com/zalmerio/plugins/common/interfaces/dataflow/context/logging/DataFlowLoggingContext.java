/*
 * Where the components of a data flow write their messages and stats.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

public interface DataFlowLoggingContext
{
	void log(String message, LoggingLevel level, Throwable throwable);

	void stat(DataFlowStat stat);

	boolean isLogEnabled(LoggingLevel level);

	boolean isStatLogEnabled(LoggingLevel level);

	void close();
}
