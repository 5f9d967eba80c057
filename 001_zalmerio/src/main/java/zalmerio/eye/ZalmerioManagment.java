/*
 * The node's state as the site management sees it: whether a dashboard waits for analytics of the
 * logs' new data (no dashboards are kept on this node yet).
 */
package zalmerio.eye;

public class ZalmerioManagment {
	protected boolean dashboardNeedToRun = false;

	public boolean isDashboardNeedToRun() {
		return dashboardNeedToRun;
	}
}
