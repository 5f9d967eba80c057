/*
 * The data source of a log kept in the node's log store.
 */
package zalmerio.eye.data.log.store;

import zalmerio.eye.data.log.AbstractLogDataSource;

public class StoreDataSource extends AbstractLogDataSource {
	public StoreDataSource(String id) {
		super(id);
	}
}
