/*
 * A task of the node (an alert, a log sync…), known by id and name.
 */
package zalmerio.eye.automation.tasks;

public abstract class XpoTask
{
	protected String id;
	protected String name;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
