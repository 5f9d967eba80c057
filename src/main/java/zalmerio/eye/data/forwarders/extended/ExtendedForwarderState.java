/*
 * Whether an extended data forwarder forwards.
 */
package zalmerio.eye.data.forwarders.extended;

public enum ExtendedForwarderState {
	ENABLED, DISABLED
}
