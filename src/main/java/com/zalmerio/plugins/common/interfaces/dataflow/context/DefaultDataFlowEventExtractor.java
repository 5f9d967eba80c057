/*
 * The data extractor of a data flow run. The program's own components read the event directly;
 * this is what the context carries for components that ask it.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

public class DefaultDataFlowEventExtractor
{
}
