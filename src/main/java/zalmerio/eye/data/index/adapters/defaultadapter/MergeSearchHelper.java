/*
 * One member log during the search of a merged log: its search results walked block by block (in
 * the query's order), the current block's start and end references, and the merged position
 * (mdf) at which the current block lies.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.List;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.merge.LogBrowsingDataSource;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;

public class MergeSearchHelper {
	LinearBrowsingManager lbm;
	LogBrowsingDataSource lbds;
	MultiLogBrowingDataReference mdf;
	DataReference startRef;
	DataReference endRef;
	LogSearchResults results;
	protected boolean isAscend;
	protected int position = -1;

	public MergeSearchHelper(LogBrowsingDataSource lbds, boolean isAscend) {
		this.lbds = lbds;
		this.lbm = lbds.getLogBrowsingManager();
		this.isAscend = isAscend;
	}

	public void setSearchResults(LogSearchResults results) {
		this.results = results;
		int size = getResultsCount();
		position = isAscend ? 0 : size - 1;
	}

	protected int getResultsCount() {
		List<LogSearchResult> list = results == null ? null : results.getAllResults();
		return list == null ? 0 : list.size();
	}

	protected LogSearchResult getCurrentResult() {
		if (position < 0 || position >= getResultsCount()) {
			return null;
		}
		return results.getAllResults().get(position);
	}

	/**
	 * The merged position of the current block: this member at the block's end (ascending) or
	 * start (descending); null once the member's blocks are all used.
	 */
	public void updateData(MultiLogBrowsingDataSource ds, MergeSearchHelper[] helpers) {
		LogSearchResult current = getCurrentResult();
		if (current == null) {
			mdf = null;
			return;
		}
		DataReference ref = isAscend ? current.getEndRef() : current.getStartRef();
		if (ref == null) {
			ref = isAscend ? current.getStartRef() : current.getEndRef();
		}
		mdf = new MultiLogBrowingDataReference();
		mdf.addID(lbds.getID());
		mdf.addDataReference(ref);
		mdf.setSelectedIndex(0);
	}

	/** Takes the current block's start and end references (null when all are used). */
	public void updateRef() {
		LogSearchResult current = getCurrentResult();
		startRef = current == null ? null : current.getStartRef();
		endRef = current == null ? null : current.getEndRef();
	}

	public void nextPosition() {
		position += isAscend ? 1 : -1;
	}

	public DataReference getStartDF() {
		return startRef;
	}

	public DataReference getEndDF() {
		return endRef;
	}
}
