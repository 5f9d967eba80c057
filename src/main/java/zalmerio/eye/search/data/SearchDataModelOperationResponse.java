/*
 * The events a move over a search data model fetched, in the order of the move.
 */
package zalmerio.eye.search.data;

public class SearchDataModelOperationResponse {

	protected SearchDataModelEvent[] dataEvents = new SearchDataModelEvent[0];

	public SearchDataModelEvent[] getDataEvents() {
		return dataEvents;
	}

	public void setDataEvents(SearchDataModelEvent[] dataEvents) {
		this.dataEvents = dataEvents;
	}
}
