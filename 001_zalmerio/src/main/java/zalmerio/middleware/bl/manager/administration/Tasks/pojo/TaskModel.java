/*
 * The UI model of a task in the tasks list: its id, name and description (each task type's
 * model converter fills a subclass of it).
 */
package zalmerio.middleware.bl.manager.administration.Tasks.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

public class TaskModel extends PlainModel
{
	private static final long serialVersionUID = 1L;
}
