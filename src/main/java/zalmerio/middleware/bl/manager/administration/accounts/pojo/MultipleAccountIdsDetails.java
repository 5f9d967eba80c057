/*
 * JSON body naming several accounts by id.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MultipleAccountIdsDetails
{
	private List<String> ids;
}
