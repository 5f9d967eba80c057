/*
 * A listener and the trigger types it is told of.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.listener;

import java.util.Arrays;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;

public class DataFlowAddListenerRequest
{
	private final DataFlowListener listener;
	private final DataFlowTriggerType[] types;

	public DataFlowAddListenerRequest(DataFlowListener listener, DataFlowTriggerType[] types)
	{
		this.listener = listener;
		// The array is kept as given, so the caller's later edits show here.
		this.types = types;
	}

	public DataFlowListener getListener()
	{
		return listener;
	}

	public boolean isListeningTo(DataFlowTriggerType type)
	{
		// A null array hears no type; duplicates change nothing, and a null type matches only a
		// null entry.
		return types != null && Arrays.asList(types).contains(type);
	}
}
