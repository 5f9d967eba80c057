/*
 * A data flow: components that events go through.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

/**
 * Components are added with addFlowTreeComponent, and then every event goes through apply, whose
 * response carries the event to hand on or an error; BasicDataFlow runs each component as a
 * branch.
 */
public interface DataFlow
{
	DataFlowApplyResponse apply(DataFlowApplyRequest request) throws Exception;

	void addFlowTreeComponent(DataFlowTreeComponent component);
}
