/*
 * A data flow: the tree of components records pass through.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

public interface DataFlow {
	void addFlowTreeComponent(DataFlowTreeComponent component);
}
