/*
 * An index engine's indexing side (writes the indexes searched by its SearchAdapter).
 */
package zalmerio.eye.data.index.adapters;

public abstract class IndexAdapter {

	/**
	 * Indexes what was added to the log since the last run; the number of records indexed, -1 when
	 * the log can't be indexed.
	 */
	public abstract int index(String lbmId);
}
