/*
 * Makes the copy of an event that a next component gets.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

public interface DataFlowEventCloner
{
	DataFlowEvent clone(DataFlowEvent event, DataFlowComponentCloneRequest request);
}
