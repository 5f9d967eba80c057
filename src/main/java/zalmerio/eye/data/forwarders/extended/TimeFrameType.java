/*
 * Which data of its logs an extended forwarder sends: the data that arrives from now on, all the
 * stored data, or the data of a time frame.
 */
package zalmerio.eye.data.forwarders.extended;

public enum TimeFrameType {
	NEW_DATA, ALL_DATA, TIME_FRAME
}
