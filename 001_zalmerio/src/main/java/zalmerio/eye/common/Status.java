/*
 * The state of a running piece of work, as a text shown to the user.
 */
package zalmerio.eye.common;

public class Status {

	protected String currentStatus = "";

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}
}
