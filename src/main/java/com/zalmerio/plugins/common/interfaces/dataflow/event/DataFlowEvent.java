/*
 * An event that goes through a data flow: its meta data, its data and the result the components
 * build from them.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.event;

import org.json.simple.JSONObject;

public interface DataFlowEvent
{
	JSONObject getMeta();

	void setMeta(JSONObject meta);

	JSONObject getData();

	void setData(JSONObject data);

	Object getResult();

	void setResult(Object result);
}
