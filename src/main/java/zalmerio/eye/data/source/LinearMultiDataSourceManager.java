/*
 * The ordered member sources of a data source made of several (e.g. the files of a multi-file log),
 * found by index or by key.
 */
package zalmerio.eye.data.source;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LinearMultiDataSourceManager {
	private static final Logger log = Logger.getLogger(LinearMultiDataSourceManager.class);

	protected List<DataSource> dataSources = new ArrayList<DataSource>();
	protected List<String> keys = new ArrayList<String>();

	public void addDataSource(String key, DataSource dataSource) {
		keys.add(key);
		dataSources.add(dataSource);
	}

	public int getDataSourceCount() {
		return dataSources.size();
	}

	public int getDataSourceIndexByKey(String key) {
		return keys.indexOf(key);
	}

	public DataSource getDataSourceAt(int index) {
		return dataSources.get(index);
	}
}
