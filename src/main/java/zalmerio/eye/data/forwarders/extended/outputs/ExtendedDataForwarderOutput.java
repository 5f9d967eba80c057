/*
 * An output of an extended data forwarder.
 */
package zalmerio.eye.data.forwarders.extended.outputs;

public interface ExtendedDataForwarderOutput {
}
