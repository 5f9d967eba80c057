/*
 * The data source of a merged log: the member logs' data sources moved together; its position is
 * a MultiLogBrowingDataReference of the members' positions.
 */
package zalmerio.eye.merge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

public class MultiLogBrowsingDataSource implements LinearDataSource {
	private static final Logger log = Logger.getLogger(MultiLogBrowsingDataSource.class);

	protected String id;
	protected List<LogBrowsingDataSource> dataSources = new ArrayList<LogBrowsingDataSource>();

	/** Orders merged positions member by member with each member's own order (first difference wins). */
	protected Comparator comparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			if (o1 == o2) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			MultiLogBrowingDataReference r1 = (MultiLogBrowingDataReference) o1;
			MultiLogBrowingDataReference r2 = (MultiLogBrowingDataReference) o2;
			for (LogBrowsingDataSource ds : dataSources) {
				int c = ds.getDataRefComparator().compare(r1.getDataReference(ds.getID()), r2.getDataReference(ds.getID()));
				if (c != 0) {
					return c;
				}
			}
			return 0;
		}
	};

	public MultiLogBrowsingDataSource(String id) {
		this.id = id;
	}

	public void addLogBrowsingDataSource(LogBrowsingDataSource ds) {
		dataSources.add(ds);
	}

	public int getLogBrowingDataSourceCount() {
		return dataSources.size();
	}

	public LogBrowsingDataSource getLogBrowsingDataSourceAt(int i) {
		return dataSources.get(i);
	}

	public String getID() {
		return id;
	}

	public Comparator getDataRefComparator() {
		return comparator;
	}

	/** The members' current positions. */
	public DataReference getRef() {
		MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
		for (LogBrowsingDataSource ds : dataSources) {
			ref.addID(ds.getID());
			ref.addDataReference(ds.getRef());
		}
		return ref;
	}

	/** Moves each member named in the merged reference to its position there. */
	public void goToByRef(DataReference ref) throws Exception {
		MultiLogBrowingDataReference mref = (MultiLogBrowingDataReference) ref;
		for (LogBrowsingDataSource ds : dataSources) {
			DataReference memberRef = mref.getDataReference(ds.getID());
			if (memberRef != null) {
				ds.goToByRef(memberRef);
			}
		}
	}

	public void goStart() throws Exception {
		for (LogBrowsingDataSource ds : dataSources) {
			ds.goStart();
		}
	}

	public void goEnd() throws Exception {
		for (LogBrowsingDataSource ds : dataSources) {
			ds.goEnd();
		}
	}
}
