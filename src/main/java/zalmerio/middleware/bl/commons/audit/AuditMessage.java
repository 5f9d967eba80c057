/*
 * What the audit log records of one executer call: its text, kind and context.
 */
package zalmerio.middleware.bl.commons.audit;

public class AuditMessage
{
	private final String text;
	private final AuditActionType actionType;
	private final AuditActionContext actionContext;

	public AuditMessage(String text, AuditActionType actionType, AuditActionContext actionContext)
	{
		this.text = text;
		this.actionType = actionType;
		this.actionContext = actionContext;
	}

	public String getText()
	{
		return text;
	}

	public AuditActionType getActionType()
	{
		return actionType;
	}

	public AuditActionContext getActionContext()
	{
		return actionContext;
	}
}
