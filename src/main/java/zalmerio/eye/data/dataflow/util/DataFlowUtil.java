/*
 * Helpers for data flow events.
 */
package zalmerio.eye.data.dataflow.util;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DefaultDataFlowEvent;

public class DataFlowUtil
{
	public static DataFlowEvent getDefaultDataFlowEvent()
	{
		return new DefaultDataFlowEvent();
	}

	/**
	 * A new plain event holding the meta, data and result of the event (the same objects).
	 */
	public static DataFlowEvent toDefaultDataFlowEvent(DataFlowEvent event)
	{
		DataFlowEvent copy = getDefaultDataFlowEvent();
		copy.setMeta(event.getMeta());
		copy.setData(event.getData());
		copy.setResult(event.getResult());
		return copy;
	}
}
