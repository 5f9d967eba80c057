/*
 * Turns a task of one type into its model for the task lists; a task names its converter class
 * (XpoTask.getModelConverterClass).
 */
package zalmerio.middleware.bl.manager.administration.Tasks;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;

public interface XpoTaskModelConverter
{
	TaskModel convert(XpoTask xpoTask);
}
