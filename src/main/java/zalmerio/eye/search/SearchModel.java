/*
 * The model of a search: its query (the search-plus model), who requested it (2: a drill-down)
 * and the context it runs in.
 */
package zalmerio.eye.search;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SearchModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SearchPlusModel searchPlusModel;
	private int requesterType;
	private SearchContext context;
}
