/*
 * The steps of the startup wizard's work so far, the last being the current one.
 */
package zalmerio.eye.site.startup;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.common.Status;

public class StartupViewHelperStatus {
	protected final List<Status> statuses = new ArrayList<Status>();

	public synchronized void addStatus(Status status) {
		statuses.add(status);
	}

	/** The text of each step so far. */
	public synchronized String[] getAllStatus() {
		String[] all = new String[statuses.size()];
		for (int i = 0; i < all.length; i++) {
			all[i] = statuses.get(i).getCurrentStatus();
		}
		return all;
	}

	/** The current step; null before the first. */
	public synchronized Status getCurrentStatusObject() {
		return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
	}
}
