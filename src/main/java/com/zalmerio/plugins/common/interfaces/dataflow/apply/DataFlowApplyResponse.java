/*
 * What a component made of an event: the event to hand on (with or without cloning it for each
 * next component), or an error that ends the run of that branch.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.apply;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

public class DataFlowApplyResponse
{
	private final DataFlowEvent event;
	private final boolean cloning;
	private final boolean error;

	private DataFlowApplyResponse(DataFlowEvent event, boolean cloning, boolean error)
	{
		this.event = event;
		this.cloning = cloning;
		this.error = error;
	}

	/** The event goes on; the components after this one get a clone of it each. */
	public static DataFlowApplyResponse continueWithCloning(DataFlowEvent event)
	{
		return new DataFlowApplyResponse(event, true, false);
	}

	/** The event goes on as it is (a new event that no one else holds). */
	public static DataFlowApplyResponse continueWithoutCloning(DataFlowEvent event)
	{
		return new DataFlowApplyResponse(event, false, false);
	}

	public static DataFlowApplyResponse error()
	{
		return new DataFlowApplyResponse(null, false, true);
	}

	public DataFlowEvent getEvent()
	{
		return event;
	}

	public boolean isCloning()
	{
		return cloning;
	}

	public boolean isError()
	{
		return error;
	}
}
