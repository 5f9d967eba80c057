/*
 * The node's licence. No licence is installed and none can be made here: the licence is not
 * valid nor a demo, and what it gates (the runs of log-sync tasks, the first-time actions ...)
 * refuses.
 */
package zalmerio.eye.security;

public class ZalmerioLicenseManager {
	private static ZalmerioLicenseManager instance;

	public static synchronized ZalmerioLicenseManager getInstance() {
		if (instance == null)
			instance = new ZalmerioLicenseManager();
		return instance;
	}

	/** Whether a valid licence is installed: none is. */
	public boolean isValid() {
		return false;
	}

	/** Whether the installed licence is a demo licence: none is installed. */
	public boolean isDemo() {
		return false;
	}
}
