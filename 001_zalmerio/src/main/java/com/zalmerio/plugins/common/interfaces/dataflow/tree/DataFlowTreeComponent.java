/*
 * A component of a data flow's tree.
 */
package com.zalmerio.plugins.common.interfaces.dataflow.tree;

public interface DataFlowTreeComponent {
}
