/*
 * Kinds of trigger events of a data flow run; Log: a component wrote a message.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

public enum DataFlowTriggerType
{
	Log
}
