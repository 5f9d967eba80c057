/*
 * Turns a task into its UI model; a task names the class of its converter
 * (getModelConverterClass() of the task type).
 */
package zalmerio.middleware.bl.manager.administration.Tasks;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;

public interface XpoTaskModelConverter
{
	TaskModel convert(XpoTask xpoTask);
}
