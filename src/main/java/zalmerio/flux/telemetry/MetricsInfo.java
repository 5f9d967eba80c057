/*
 * The telemetry settings of a synced node.
 */
package zalmerio.flux.telemetry;

import java.io.Serializable;

public class MetricsInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
