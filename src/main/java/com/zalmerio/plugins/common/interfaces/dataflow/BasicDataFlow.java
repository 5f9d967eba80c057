/*
 * A data flow of one or more branches; each branch gets the event (the second and later ones a
 * full clone of it). The response is that of the last branch, or the first error.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import java.util.ArrayList;
import java.util.List;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

public class BasicDataFlow implements DataFlow
{
	private final List<DataFlowTreeComponent> components = new ArrayList<>();

	public void addFlowTreeComponent(DataFlowTreeComponent component)
	{
		components.add(component);
	}

	public DataFlowApplyResponse apply(DataFlowApplyRequest request)
	{
		// the clones are made before the first branch changes the event
		List<DataFlowEvent> events = new ArrayList<>();
		for (int i = 0; i < components.size(); i++)
		{
			DataFlowEvent event = request.getEvent();
			if (i > 0 && request.getContext() != null && request.getContext().getEventCloner() != null)
				event = request.getContext().getEventCloner().clone(event, fullCloneRequest());
			events.add(event);
		}
		DataFlowApplyResponse response = DataFlowApplyResponse.continueWithoutCloning(request.getEvent());
		for (int i = 0; i < components.size(); i++)
		{
			DataFlowApplyResponse branchResponse = components.get(i).apply(new DataFlowApplyRequest(events.get(i), request.getContext()));
			if (branchResponse.isError())
				return branchResponse;
			response = branchResponse;
		}
		return response;
	}

	private static DataFlowComponentCloneRequest fullCloneRequest()
	{
		DataFlowComponentCloneRequest request = new DataFlowComponentCloneRequest();
		request.setCloneMeta(true);
		request.setCloneOrigData(true);
		request.setCloneEventData(true);
		request.setCloneResult(true);
		return request;
	}
}
