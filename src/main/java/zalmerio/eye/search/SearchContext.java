/*
 * A running search of a user: its model, its layout, how it is being executed, and the events
 * limit the user chose for it.
 */
package zalmerio.eye.search;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;

@Getter
@Setter
public class SearchContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private SearchModel model;
	private SearchLayoutContext layoutContext;
	private SearchExecutionContext executionContext = new SearchExecutionContext();
	private SearchUIInputContext<Long> eventsLimitContext;
}
