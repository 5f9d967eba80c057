/*
 * The two states an account can be in: enabled or disabled.
 */
package zalmerio.middleware.bl.manager.administration.pojo.enums;

public enum AccountStatus {
	ENABLED,
	DISABLED
	;
}
