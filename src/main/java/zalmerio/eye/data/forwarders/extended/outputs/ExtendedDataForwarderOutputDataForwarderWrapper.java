/*
 * An output of an extended data forwarder that sends through a data forwarder output.
 */
package zalmerio.eye.data.forwarders.extended.outputs;

import java.io.Serializable;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;

public class ExtendedDataForwarderOutputDataForwarderWrapper implements ExtendedDataForwarderOutput, Serializable {
	private static final long serialVersionUID = 1L;

	protected DataForwarderWrapper dataForwarderWrapper;

	public ExtendedDataForwarderOutputDataForwarderWrapper(DataForwarderWrapper dataForwarderWrapper) {
		this.dataForwarderWrapper = dataForwarderWrapper;
	}

	public DataForwarderWrapper getDataForwarderWrapper() {
		return dataForwarderWrapper;
	}
}
