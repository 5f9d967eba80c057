/*
 * A data flow component that transforms each event it gets. apply hands each event of a
 * multi-event to transform one by one; log writes to the run's logging context and tells the
 * run's Log listeners.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowMultiEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerContent;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

public abstract class TransformDataFlowComponent
{
	/** The component type, as named by "name" in a flow's configuration. */
	public abstract String getName();

	public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest)
	{
		return new DataFlowComponentInitResponse(initRequest != null && initRequest.getConf() != null);
	}

	public abstract DataFlowApplyResponse transform(DataFlowApplyRequest request);

	/**
	 * Transforms the event, or each event of a multi-event; one error makes the whole an error.
	 */
	public DataFlowApplyResponse apply(DataFlowApplyRequest request)
	{
		if (!(request.getEvent() instanceof DataFlowMultiEvent multiEvent))
			return transform(request);
		DataFlowMultiEvent result = new DataFlowMultiEvent();
		for (DataFlowEvent event : multiEvent.getEvents())
		{
			DataFlowApplyResponse response = transform(new DataFlowApplyRequest(event, request.getContext()));
			if (response.isError())
				return response;
			result.addEvent(response.getEvent());
		}
		return DataFlowApplyResponse.continueWithoutCloning(result);
	}

	/** What of an event this component's output wants cloned for each next component. */
	public DataFlowComponentCloneRequest createCloneRequest()
	{
		DataFlowComponentCloneRequest request = new DataFlowComponentCloneRequest();
		updateCloneRequest(request);
		return request;
	}

	protected void updateCloneRequest(DataFlowComponentCloneRequest request)
	{
		request.setCloneEventData(true);
	}

	protected void log(String message, LoggingLevel level, Throwable throwable, DataFlowContext context)
	{
		if (context == null)
			return;
		if (context.getLoggingContext() != null)
			context.getLoggingContext().log(getName() + ": " + message, level, throwable);
		if (context.getTriggerContext() != null)
		{
			String text = level + " - " + getName() + ": " + message + (throwable == null ? "" : " (" + throwable + ")");
			context.getTriggerContext().trigger(new DataFlowTriggerEvent(DataFlowTriggerType.Log, new DataFlowTriggerContent(text)));
		}
	}
}
