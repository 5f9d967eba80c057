/*
 * The part of the program an audited call belongs to.
 */
package zalmerio.middleware.bl.commons.audit;

public enum AuditActionContext
{
	ACCOUNTS, ADD_DATA, TASKS, MONITORS, ASSETS, FORMS
}
