/*
 * The kind of an audited call.
 */
package zalmerio.middleware.bl.commons.audit;

public enum AuditActionType
{
	VIEW, CHANGE, GENERAL
}
