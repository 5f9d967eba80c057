/*
 * An SSH account of the REST API (type "ssh"): its host and credentials, conType true for SCP
 * (false: SFTP), enabled "enabled" or "disabled", and its connection pool policy ("default" or
 * "custom") with durations as number and unit. The policy values are set through the setters
 * ending in 0 or, from JSON and forms, by their property names; both reach the same fields.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SshAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String netaddress;
	protected int port;
	protected String username;
	protected String password;
	protected String privateKeyPath;
	protected boolean conType;
	protected String enabled;
	protected String accountPolicyType;
	@Setter(lombok.AccessLevel.NONE)
	protected DueFieldWrapper sshPoolTimeoutInterval;
	@Setter(lombok.AccessLevel.NONE)
	protected DueFieldWrapper sshSessionTimeoutInterval;
	@Setter(lombok.AccessLevel.NONE)
	protected Integer sshPooledSessions;
	@Setter(lombok.AccessLevel.NONE)
	protected DueFieldWrapper sshPooledSessionTimeoutInterval;
	@Setter(lombok.AccessLevel.NONE)
	protected Integer sshMaxSessionsPerConnection;
	@Setter(lombok.AccessLevel.NONE)
	protected Integer sshMaxConnections;
	@Setter(lombok.AccessLevel.NONE)
	protected Integer sshAgentForwardPort;
	@Setter(lombok.AccessLevel.NONE)
	protected DueFieldWrapper sshAgentForwardTimeout;

	public void setSshPoolTimeoutInterval0(DueFieldWrapper sshPoolTimeoutInterval)
	{
		this.sshPoolTimeoutInterval = sshPoolTimeoutInterval;
	}

	public void setSshSessionTimeoutInterval0(DueFieldWrapper sshSessionTimeoutInterval)
	{
		this.sshSessionTimeoutInterval = sshSessionTimeoutInterval;
	}

	public void setSshPooledSessions0(Integer sshPooledSessions)
	{
		this.sshPooledSessions = sshPooledSessions;
	}

	public void setSshPooledSessionTimeoutInterval0(DueFieldWrapper sshPooledSessionTimeoutInterval)
	{
		this.sshPooledSessionTimeoutInterval = sshPooledSessionTimeoutInterval;
	}

	public void setSshMaxSessionsPerConnection0(Integer sshMaxSessionsPerConnection)
	{
		this.sshMaxSessionsPerConnection = sshMaxSessionsPerConnection;
	}

	public void setSshMaxConnections0(Integer sshMaxConnections)
	{
		this.sshMaxConnections = sshMaxConnections;
	}

	public void setSshAgentForwardPort0(Integer sshAgentForwardPort)
	{
		this.sshAgentForwardPort = sshAgentForwardPort;
	}

	public void setSshAgentForwardTimeout0(DueFieldWrapper sshAgentForwardTimeout)
	{
		this.sshAgentForwardTimeout = sshAgentForwardTimeout;
	}
}
