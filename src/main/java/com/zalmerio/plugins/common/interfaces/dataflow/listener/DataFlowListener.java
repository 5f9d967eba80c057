/*
 * Told of the trigger events of a data flow run that it was added for.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.listener;

import com.zalmerio.plugins.common.interfaces.dataflow.trigger.DataFlowTriggerEvent;

public interface DataFlowListener
{
	void trigger(DataFlowTriggerEvent triggerEvent) throws DataFlowListenerException;
}
