/*
 * The data source of a log read live from a database table.
 */
package zalmerio.eye.data.log.db;

import zalmerio.eye.data.log.AbstractLogDataSource;

public class OnlineDBDataSource extends AbstractLogDataSource {
	public OnlineDBDataSource(String id) {
		super(id);
	}
}
