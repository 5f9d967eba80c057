/*
 * What a search call names: the id of the search (its context in the user's session).
 */
package zalmerio.middleware.bl.search.pojo.config;

import lombok.Data;

@Data
public class SearchConfigWrapper
{
	private String searchId;
}
