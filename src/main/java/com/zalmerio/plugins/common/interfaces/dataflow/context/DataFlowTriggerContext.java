/*
 * The listeners of a data flow run, told of its trigger events.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowAddListenerRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

public interface DataFlowTriggerContext
{
	void addListener(DataFlowAddListenerRequest request);

	void trigger(DataFlowTriggerEvent event);
}
