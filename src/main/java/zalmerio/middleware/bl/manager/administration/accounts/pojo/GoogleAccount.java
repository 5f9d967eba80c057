/*
 * A Google App Engine account of the REST API (type "gae").
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GoogleAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String email;
	protected String password;
}
