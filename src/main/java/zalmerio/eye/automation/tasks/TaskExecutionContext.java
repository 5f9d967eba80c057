/*
 * Who a task run is for: the user that asked for it.
 */
package zalmerio.eye.automation.tasks;

import zalmerio.eye.site.UserContext;

public class TaskExecutionContext {
	protected UserContext userContext;

	public TaskExecutionContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public UserContext getUserContext() {
		return userContext;
	}
}
