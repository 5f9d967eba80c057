/*
 * Picks tasks from the task manager (XpoTaskManager.getXpoTasksByFilter).
 */
package zalmerio.eye.automation.tasks;

public interface XpoTaskFilter {
	boolean accept(XpoTask task);
}
