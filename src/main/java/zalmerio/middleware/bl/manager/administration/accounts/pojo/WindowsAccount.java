/*
 * A Windows authentication account of the REST API (type "winAuthentication"): user name and domain.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WindowsAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String username;
	protected String domain;
	protected String password;
}
