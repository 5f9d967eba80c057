/*
 * A remote ZalmeRio node account of the REST API (type "remote"); enabled is "enabled" or "disabled", collectLogs "Agent" for a node whose logs are collected.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RemoteXplgAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String hostAddress;
	protected String conType;
	protected Integer port;
	protected String context;
	protected String username;
	protected String password;
	protected String collectLogs;
	protected String enabled;
	protected boolean synchronizeConfiguration;
	protected String parentModuleId;
	protected String parentModuleType;
	protected String logCollectionPolicyId;
	protected String shouldCompress;
	protected String timeZone;
	protected String query;
}
