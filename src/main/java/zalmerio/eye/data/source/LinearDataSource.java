/*
 * A data source read in order, with a current position (a DataReference) that can be moved to the
 * start, to the end or to a given reference.
 */
package zalmerio.eye.data.source;

import java.util.Comparator;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public interface LinearDataSource extends DataSource {

	public String getID() throws Exception;

	public Comparator getDataRefComparator();

	public DataReference getRef();

	public void goToByRef(DataReference ref) throws Exception;

	public void goStart() throws Exception;

	public void goEnd() throws Exception;

	/**
	 * The length of the source's data; only sources that keep a length answer it.
	 */
	public default long getSize() throws Exception {
		throw new UnsupportedOperationException("No size of data source " + getID());
	}

	/**
	 * What a collector keeps of the source to resume at ref; only sources that can resume answer it.
	 */
	public default DataSourceMetaData getMetaData(Object context, DataReference ref, long size) throws Exception {
		throw new UnsupportedOperationException("No meta data of data source " + getID());
	}
}
