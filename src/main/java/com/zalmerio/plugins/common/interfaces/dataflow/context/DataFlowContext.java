/*
 * What the components of one data flow run share: the listeners, the logging, the cloner of
 * events, the data extractor and the sandbox.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.context;

import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowEventCloner;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DefaultDataFlowSandBoxContext;

/**
 * Every field is optional and stays null until set, and its users check for null before using it.
 * The context must be filled in before apply for cloning, logging or listeners to take effect.
 */
public class DataFlowContext
{
	private DefaultDataFlowEventExtractor dataExtractor;
	/**
	 * TransformDataFlowComponent.log sends its Log trigger events here; without a trigger context,
	 * messages reach only the logging context.
	 */
	private DataFlowTriggerContext triggerContext;
	private DefaultDataFlowSandBoxContext sandBox;
	private DataFlowLoggingContext loggingContext;
	/**
	 * When no cloner is set, BasicDataFlow gives the same event object to every branch, so each
	 * branch sees the changes made by the branches before it.
	 */
	private DataFlowEventCloner eventCloner;

	public void setDataExtractor(DefaultDataFlowEventExtractor dataExtractor)
	{
		this.dataExtractor = dataExtractor;
	}

	public DataFlowTriggerContext getTriggerContext()
	{
		return triggerContext;
	}

	public void setTriggerContext(DataFlowTriggerContext triggerContext)
	{
		this.triggerContext = triggerContext;
	}

	public void setSandBox(DefaultDataFlowSandBoxContext sandBox)
	{
		this.sandBox = sandBox;
	}

	public DataFlowLoggingContext getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(DataFlowLoggingContext loggingContext)
	{
		this.loggingContext = loggingContext;
	}

	public DataFlowEventCloner getEventCloner()
	{
		return eventCloner;
	}

	public void setEventCloner(DataFlowEventCloner eventCloner)
	{
		this.eventCloner = eventCloner;
	}
}
