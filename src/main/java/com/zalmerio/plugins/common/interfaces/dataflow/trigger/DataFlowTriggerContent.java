/*
 * What a trigger event carries.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.trigger;

public class DataFlowTriggerContent
{
	private final Object data;

	/**
	 * Any object or null; stored and returned as given, with no copy or check.
	 */
	public DataFlowTriggerContent(Object data)
	{
		this.data = data;
	}

	public Object getData()
	{
		return data;
	}
}
