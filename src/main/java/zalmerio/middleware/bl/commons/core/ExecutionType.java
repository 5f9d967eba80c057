/*
 * How a job is executed. No constant is named by the program yet.
 */
package zalmerio.middleware.bl.commons.core;

public enum ExecutionType
{
	;
}
