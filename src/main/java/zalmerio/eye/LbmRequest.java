/*
 * How a log is to be opened by the site: its id, and whether it is opened offline (its stored data
 * only, without reading its live source).
 */
package zalmerio.eye;

public class LbmRequest {
	protected String lbmId;
	protected boolean loadOffline;

	public LbmRequest(boolean loadOffline) {
		this.loadOffline = loadOffline;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public boolean isLoadOffline() {
		return loadOffline;
	}
}
