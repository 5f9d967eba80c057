/*
 * The account of an HTTP listener that receives the logs of SAP systems.
 */
package zalmerio.eye.media.sap;

import zalmerio.eye.media.httplistener.HttpListenerAccount;

public class SapListenerAccount extends HttpListenerAccount {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "sapListener";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getTypeForDisplay() {
		return "SAP Listener";
	}
}
