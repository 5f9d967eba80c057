/*
 * A data flow made of a list of components.
 */
package com.zalmerio.plugins.common.interfaces.dataflow;

import java.util.ArrayList;
import java.util.List;

import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

public class BasicDataFlow implements DataFlow {
	protected List<DataFlowTreeComponent> components = new ArrayList<DataFlowTreeComponent>();

	public void addFlowTreeComponent(DataFlowTreeComponent component) {
		components.add(component);
	}
}
