/*
 * Builds (and keeps) the data source a log browsing manager reads.
 */
package zalmerio.eye.data.source;

public class LinearDataBuilder {
	protected LinearDataSource linearDataSource;

	public LinearDataBuilder(LinearDataSource linearDataSource) {
		this.linearDataSource = linearDataSource;
	}

	public LinearDataSource getLinearDataSource() {
		return linearDataSource;
	}

	public DataSource getDataSource() {
		return linearDataSource;
	}
}
