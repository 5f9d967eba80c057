/*
 * JSON body of enabling or disabling accounts: their ids and whether they are enabled.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EnableAccountDetails
{
	private List<String> ids;
	private boolean enabled;
}
