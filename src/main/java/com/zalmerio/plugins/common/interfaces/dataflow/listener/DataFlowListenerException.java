/*
 * A listener failed to handle a trigger event.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.listener;

public class DataFlowListenerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataFlowListenerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
