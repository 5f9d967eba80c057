/*
 * The SNMP versions an SNMP account may use.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

public enum SNMPVersion
{
	VERSION_1, VERSION_2
}
