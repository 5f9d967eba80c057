/*
 * The node's state as the site management sees it: whether a dashboard waits for analytics of the
 * logs' new data (no dashboards are kept on this node yet), and whether the node's licence is valid.
 */
package zalmerio.eye;

public class ZalmerioManagment {
	protected boolean dashboardNeedToRun = false;

	public boolean isDashboardNeedToRun() {
		return dashboardNeedToRun;
	}

	/** The licence manager's answer: no licence is installed, so never. */
	public boolean isLicenseValid() {
		return zalmerio.eye.security.ZalmerioLicenseManager.getInstance().isValid();
	}
}
