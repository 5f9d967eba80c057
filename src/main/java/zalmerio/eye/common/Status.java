/*
 * The state of a running piece of work, as a text shown to the user.
 */
package zalmerio.eye.common;

public class Status implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	protected String currentStatus = "";
	protected java.util.ArrayList<String> statuses = new java.util.ArrayList<String>();

	public String getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(String currentStatus) {
		this.currentStatus = currentStatus;
	}

	/** Makes the text the current status and keeps it in the status history. */
	public synchronized void addStatus(String status) {
		statuses.add(status);
		currentStatus = status;
	}

	public synchronized java.util.List<String> getStatuses() {
		return new java.util.ArrayList<String>(statuses);
	}
}
