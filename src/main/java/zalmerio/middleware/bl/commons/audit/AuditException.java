/*
 * The audit message of a call can't be built.
 */
package zalmerio.middleware.bl.commons.audit;

public class AuditException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuditException(String message)
	{
		super(message);
	}
}
