/*
 * Clones an event for the next component: the parts the clone request names are deep copies,
 * the others are shared; a multi-event is cloned event by event.
 */
package zalmerio.eye.data.dataflow.impl.clone;

import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowEventCloner;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowMultiEvent;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.data.dataflow.util.DataFlowUtil;

public class DefaultDataFlowEventCloner implements DataFlowEventCloner
{
	public DataFlowEvent clone(DataFlowEvent event, DataFlowComponentCloneRequest request)
	{
		// A multi-event is rebuilt as a new multi-event, cloning each inner event with the same
		// request, so nested multi-events recurse the same way.
		if (event instanceof DataFlowMultiEvent multiEvent)
		{
			DataFlowMultiEvent clone = new DataFlowMultiEvent();
			multiEvent.getEvents().forEach(e -> clone.addEvent(clone(e, request)));
			return clone;
		}
		// The clone is a plain event that starts out sharing meta, data and result with the
		// source. Only the parts the request names are replaced with copies, so changes to an
		// unnamed part also reach the source.
		DataFlowEvent clone = DataFlowUtil.toDefaultDataFlowEvent(event);
		if (request.isCloneMeta())
			clone.setMeta((JSONObject) copy(event.getMeta()));
		if (request.isCloneEventData())
			clone.setData((JSONObject) copy(event.getData()));
		if (request.isCloneResult())
			clone.setResult(copy(event.getResult()));
		return clone;
	}

	/**
	 * Makes a deep copy of JSON by turning it into text and parsing it back. Any other value, null
	 * included, is returned as it is and stays shared. After parsing, an Integer inside the JSON
	 * comes back as a Long.
	 */
	private static Object copy(Object value)
	{
		if (!(value instanceof JSONObject) && !(value instanceof JSONArray))
			return value;
		try
		{
			return new JSONParser().parse(value.toString());
		}
		catch (Exception e)
		{
			// A parse failure is raised as an unchecked exception, so the clone call fails instead
			// of returning a shared part.
			throw new IllegalStateException("Could not clone " + value, e);
		}
	}
}
