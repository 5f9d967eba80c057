/*
 * The data source of a log made of several logs' data, beside its own store data.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.data.source.DataSource;

public class MultiLogDataSource extends AbstractLogDataSource {
	protected DataSource storeDataSource;

	public MultiLogDataSource(String id) {
		super(id);
	}

	public DataSource getStoreDataSource() {
		return storeDataSource;
	}
}
