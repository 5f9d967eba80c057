/*
 * Tells each listener added for the type of a trigger event, in the order they were added; a
 * listener that fails is logged and the others are still told.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowAddListenerRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

public class DefaultDataFlowTriggerContext implements DataFlowTriggerContext
{
	private static final Logger log = Logger.getLogger(DefaultDataFlowTriggerContext.class);

	private final List<DataFlowAddListenerRequest> listeners = new CopyOnWriteArrayList<>();

	public void addListener(DataFlowAddListenerRequest request)
	{
		listeners.add(request);
	}

	public void trigger(DataFlowTriggerEvent event)
	{
		for (DataFlowAddListenerRequest request : listeners)
		{
			if (!request.isListeningTo(event.getType()))
				continue;
			try
			{
				request.getListener().trigger(event);
			}
			catch (Exception e)
			{
				log.error("Data flow listener " + request.getListener() + " failed on a " + event.getType() + " event", e);
			}
		}
	}
}
