/*
 * The node's licence. No licence is installed and none can be made here: the licence is not
 * valid, and what it gates (the runs of log-sync tasks ...) refuses.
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
}
