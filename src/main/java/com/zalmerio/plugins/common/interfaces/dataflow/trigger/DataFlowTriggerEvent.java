/*
 * Something that happened in a data flow run (of a trigger type), told to its listeners.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.trigger;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;

public class DataFlowTriggerEvent
{
	private final DataFlowTriggerType type;
	private final DataFlowTriggerContent content;

	public DataFlowTriggerEvent(DataFlowTriggerType type, DataFlowTriggerContent content)
	{
		this.type = type;
		this.content = content;
	}

	public DataFlowTriggerType getType()
	{
		return type;
	}

	public DataFlowTriggerContent getContent()
	{
		return content;
	}
}
