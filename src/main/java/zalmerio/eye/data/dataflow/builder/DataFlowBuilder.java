/*
 * Builds the data flow of what it is given: the data flow of an extended data forwarder.
 */
package zalmerio.eye.data.dataflow.builder;

public class DataFlowBuilder {
	protected String extendedForwarderId;

	public static DataFlowBuilder builder() {
		return new DataFlowBuilder();
	}

	public DataFlowBuilder extendedForwarder(String extendedForwarderId) {
		this.extendedForwarderId = extendedForwarderId;
		return this;
	}
}
