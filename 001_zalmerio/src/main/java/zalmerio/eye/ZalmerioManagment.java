/*
 * The node's state as the site management sees it: whether a dashboard waits for analytics of the
 * logs' new data.
 */
package zalmerio.eye;

public class ZalmerioManagment {
	protected volatile boolean dashboardNeedToRun = false;

	public boolean isDashboardNeedToRun() {
		return dashboardNeedToRun;
	}

	public void setDashboardNeedToRun(boolean dashboardNeedToRun) {
		this.dashboardNeedToRun = dashboardNeedToRun;
	}
}
