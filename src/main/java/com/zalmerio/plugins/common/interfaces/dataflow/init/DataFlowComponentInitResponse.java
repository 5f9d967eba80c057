/*
 * Whether a component was set up.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.init;

/**
 * notOk is shorthand for false; TransformDataFlowComponent.init answers true only when both the
 * request and its conf are present.
 */
public class DataFlowComponentInitResponse
{
	private boolean ok;

	public DataFlowComponentInitResponse(boolean ok)
	{
		this.ok = ok;
	}

	public static DataFlowComponentInitResponse notOk()
	{
		return new DataFlowComponentInitResponse(false);
	}

	public boolean isOK()
	{
		return ok;
	}

	public void setOK(boolean ok)
	{
		this.ok = ok;
	}
}
