/*
 * Builds the scheduled job (ActionJob) of an action from the id of the task it runs.
 */
package zalmerio.eye.scheduler.ui;

public class ActionJobBuilder {
	protected String actionId;

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}
}
