/*
 * A data source described by an XML element of the log's configuration, wrapping the log data
 * source it builds.
 */
package zalmerio.eye.data.xml;

import java.util.Comparator;

import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

public class XMLElementDataSource implements LinearDataSource {
	protected LogDataSource dataSource;

	public XMLElementDataSource(LogDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public LogDataSource getDataSource() {
		return dataSource;
	}

	public String getID() throws Exception {
		return dataSource.getID();
	}

	public Comparator getDataRefComparator() {
		return dataSource.getDataRefComparator();
	}

	public DataReference getRef() {
		return dataSource.getRef();
	}

	public void goToByRef(DataReference ref) throws Exception {
		dataSource.goToByRef(ref);
	}

	public void goStart() throws Exception {
		dataSource.goStart();
	}

	public void goEnd() throws Exception {
		dataSource.goEnd();
	}
}
