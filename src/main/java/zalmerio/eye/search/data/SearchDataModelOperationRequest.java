/*
 * A move over a search data model: how many events to fetch.
 */
package zalmerio.eye.search.data;

public class SearchDataModelOperationRequest {

	protected int numberOfEvents;

	public SearchDataModelOperationRequest(int numberOfEvents) {
		this.numberOfEvents = numberOfEvents;
	}

	public int getNumberOfEvents() {
		return numberOfEvents;
	}
}
