/*
 * A task in the task lists: its id, name, description and type, and whether it is selected.
 */
package zalmerio.middleware.bl.manager.administration.Tasks.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class TaskModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String description;
	protected String type;
	protected boolean selected;
}
