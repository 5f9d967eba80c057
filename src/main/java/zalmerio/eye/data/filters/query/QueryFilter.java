/*
 * The filter a QueryFilterParser builds from a query string.
 */
package zalmerio.eye.data.filters.query;

public class QueryFilter extends AbstractQueryFilter {
	protected String query;

	public QueryFilter(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}
}
