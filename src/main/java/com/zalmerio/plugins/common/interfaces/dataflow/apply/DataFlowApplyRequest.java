/*
 * One event handed to a data flow or a component, with the context of the run.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.apply;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

public class DataFlowApplyRequest
{
	private DataFlowEvent event;
	private DataFlowContext context;

	public DataFlowApplyRequest()
	{
	}

	public DataFlowApplyRequest(DataFlowEvent event, DataFlowContext context)
	{
		this.event = event;
		this.context = context;
	}

	public DataFlowEvent getEvent()
	{
		return event;
	}

	public void setEvent(DataFlowEvent event)
	{
		this.event = event;
	}

	public DataFlowContext getContext()
	{
		return context;
	}

	public void setContext(DataFlowContext context)
	{
		this.context = context;
	}
}
