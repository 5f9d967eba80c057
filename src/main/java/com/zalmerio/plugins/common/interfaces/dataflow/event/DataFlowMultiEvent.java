/*
 * Several events that one component made of one event; the next components get each of them.
 * Its result is the list of their results.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.event;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DataFlowMultiEvent implements DataFlowEvent
{
	private final List<DataFlowEvent> events = new ArrayList<>();

	public void addEvent(DataFlowEvent event)
	{
		if (event instanceof DataFlowMultiEvent multiEvent)
			events.addAll(multiEvent.getEvents());
		else
			events.add(event);
	}

	public List<DataFlowEvent> getEvents()
	{
		return events;
	}

	public JSONObject getMeta()
	{
		return null;
	}

	public void setMeta(JSONObject meta)
	{
		events.forEach(e -> e.setMeta(meta));
	}

	public JSONObject getData()
	{
		return null;
	}

	public void setData(JSONObject data)
	{
		events.forEach(e -> e.setData(data));
	}

	@SuppressWarnings("unchecked")
	public Object getResult()
	{
		JSONArray results = new JSONArray();
		events.forEach(e -> results.add(e.getResult()));
		return results;
	}

	public void setResult(Object result)
	{
		events.forEach(e -> e.setResult(result));
	}

	@Override
	public String toString()
	{
		return events.toString();
	}
}
