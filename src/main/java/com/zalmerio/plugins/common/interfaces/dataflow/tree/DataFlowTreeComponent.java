/*
 * A component of a flow and the components after it. The event the component hands on goes to
 * each next component in turn, cloned for each when the component asks for cloning.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.tree;

import java.util.ArrayList;
import java.util.List;

import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

public class DataFlowTreeComponent
{
	private final TransformDataFlowComponent component;
	private final List<DataFlowTreeComponent> children = new ArrayList<>();

	public DataFlowTreeComponent(TransformDataFlowComponent component)
	{
		this.component = component;
	}

	public void addChild(DataFlowTreeComponent child)
	{
		children.add(child);
	}

	/**
	 * The response of the last component that ran on this branch: the last next component's, or
	 * this component's when it has none or when it gave an error.
	 */
	public DataFlowApplyResponse apply(DataFlowApplyRequest request)
	{
		DataFlowApplyResponse response = component.apply(request);
		if (response.isError() || response.getEvent() == null || children.isEmpty())
			return response;
		// the clones are made before the first next component changes the event
		List<DataFlowEvent> events = new ArrayList<>();
		for (int i = 0; i < children.size(); i++)
		{
			DataFlowEvent event = response.getEvent();
			if (response.isCloning() && request.getContext() != null && request.getContext().getEventCloner() != null)
				event = request.getContext().getEventCloner().clone(event, component.createCloneRequest());
			events.add(event);
		}
		DataFlowApplyResponse last = response;
		for (int i = 0; i < children.size(); i++)
		{
			last = children.get(i).apply(new DataFlowApplyRequest(events.get(i), request.getContext()));
		}
		return last;
	}
}
