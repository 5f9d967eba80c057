/*
 * A UI action that holds other actions (JSON type "actionGroup").
 */
package zalmerio.middleware.bl.commons.configuration;

public class ActionGroup extends Action
{
	private static final long serialVersionUID = 1L;

	private Action[] actions;

	public Action[] getActions()
	{
		return actions;
	}

	public void setActions(Action[] actions)
	{
		this.actions = actions;
	}

	@Override
	public String getType()
	{
		return "actionGroup";
	}
}
