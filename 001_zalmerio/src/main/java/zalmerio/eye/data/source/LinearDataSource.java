/*
 * A data source read in order, with a current position (a DataReference) that can be moved to the
 * start, to the end or to a given reference.
 */
package zalmerio.eye.data.source;

import java.util.Comparator;

public interface LinearDataSource extends DataSource {

	public String getID() throws Exception;

	public Comparator getDataRefComparator();

	public DataReference getRef();

	public void goToByRef(DataReference ref) throws Exception;

	public void goStart() throws Exception;

	public void goEnd() throws Exception;
}
