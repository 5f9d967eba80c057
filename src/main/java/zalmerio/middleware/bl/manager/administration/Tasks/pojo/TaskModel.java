/*
 * A task in the task lists: its id, name, description, whether it is selected, and its type
 * (each task type's model converter may fill a subclass of it).
 */
package zalmerio.middleware.bl.manager.administration.Tasks.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

public class TaskModel extends PlainModel
{
	private static final long serialVersionUID = 1L;

	protected String type;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
