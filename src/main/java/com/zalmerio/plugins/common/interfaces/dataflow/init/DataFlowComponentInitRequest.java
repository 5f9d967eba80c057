/*
 * The configuration of one component and the context it is set up in.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.init;

import org.json.simple.JSONObject;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

public class DataFlowComponentInitRequest
{
	private final JSONObject conf;
	private final DataFlowContext context;

	public DataFlowComponentInitRequest(JSONObject conf, DataFlowContext context)
	{
		this.conf = conf;
		this.context = context;
	}

	public JSONObject getConf()
	{
		return conf;
	}

	public DataFlowContext getContext()
	{
		return context;
	}
}
