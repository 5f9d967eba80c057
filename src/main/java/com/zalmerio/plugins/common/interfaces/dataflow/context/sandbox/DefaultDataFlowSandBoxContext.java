/*
 * The sandbox of a data flow run. The program's own components keep no state between events;
 * this is what the context carries for components that ask it.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox;

public class DefaultDataFlowSandBoxContext
{
}
