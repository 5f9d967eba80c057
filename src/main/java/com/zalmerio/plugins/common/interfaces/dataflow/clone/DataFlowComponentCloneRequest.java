/*
 * Which parts of an event a component wants cloned before the event is handed on.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.clone;

/**
 * Every flag starts as false, so only the parts that are set get cloned. BasicDataFlow sets all
 * four for a full clone, while TransformDataFlowComponent by default asks only for the event data.
 */
public class DataFlowComponentCloneRequest
{
	private boolean cloneMeta;
	private boolean cloneOrigData;
	private boolean cloneEventData;
	private boolean cloneResult;

	public boolean isCloneMeta()
	{
		return cloneMeta;
	}

	public void setCloneMeta(boolean cloneMeta)
	{
		this.cloneMeta = cloneMeta;
	}

	public void setCloneOrigData(boolean cloneOrigData)
	{
		this.cloneOrigData = cloneOrigData;
	}

	public boolean isCloneEventData()
	{
		return cloneEventData;
	}

	public void setCloneEventData(boolean cloneEventData)
	{
		this.cloneEventData = cloneEventData;
	}

	public boolean isCloneResult()
	{
		return cloneResult;
	}

	public void setCloneResult(boolean cloneResult)
	{
		this.cloneResult = cloneResult;
	}
}
