/*
 * The plain data flow event; it is written as JSON {"meta":…,"data":…,"result":…}.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.event;

import org.json.simple.JSONObject;

/**
 * The setters keep the objects they are given without copying them, so a change to a meta or data
 * object shows in every event that shares it.
 */
public class DefaultDataFlowEvent implements DataFlowEvent
{
	private JSONObject meta;
	private JSONObject data;
	private Object result;

	public JSONObject getMeta()
	{
		return meta;
	}

	public void setMeta(JSONObject meta)
	{
		this.meta = meta;
	}

	public JSONObject getData()
	{
		return data;
	}

	public void setData(JSONObject data)
	{
		this.data = data;
	}

	public Object getResult()
	{
		return result;
	}

	public void setResult(Object result)
	{
		this.result = result;
	}

	@Override
	public String toString()
	{
		// Fields that were never set print as null, for example "{meta=null, data=null,
		// result=null}".
		return "{meta=" + meta + ", data=" + data + ", result=" + result + "}";
	}
}
