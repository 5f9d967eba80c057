/*
 * One statistics entry of a data flow: its source, its data and the level it is written at.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.logging;

public class DataFlowStat
{
	private final Object source;
	private final Object dataObj;
	private final LoggingLevel level;

	public DataFlowStat(Object source, Object dataObj, LoggingLevel level)
	{
		this.source = source;
		this.dataObj = dataObj;
		this.level = level;
	}

	public Object getSource()
	{
		return source;
	}

	public Object getDataObj()
	{
		return dataObj;
	}

	public LoggingLevel getLevel()
	{
		return level;
	}
}
