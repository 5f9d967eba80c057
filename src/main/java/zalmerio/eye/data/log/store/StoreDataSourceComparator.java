/*
 * Orders store references by store file, then position; null comes first.
 */
package zalmerio.eye.data.log.store;

import java.util.Comparator;

import zalmerio.eye.data.log.AbstractLogDataSource;

public class StoreDataSourceComparator implements Comparator {
	public static StoreDataSourceComparator DEFAULT_COMP = new StoreDataSourceComparator();

	public int compare(Object o0, Object o1) {
		return AbstractLogDataSource.KEY_COMPARATOR.compare((StoreDataReference) o0, (StoreDataReference) o1);
	}
}
