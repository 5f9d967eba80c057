/*
 * Base of the column filters: the column the filter tests (-1 for none) and the record mask it was
 * set up with. Two filters are the same when they are of one class on one column; across two logs
 * they match when the columns they test have the same name in each log's mask.
 */
package zalmerio.eye.data.filters;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.search.SearchTerm;

public abstract class AbstractFilter implements Filter {
	private static final long serialVersionUID = 1L;

	protected int colInd = -1;
	protected Indexing indexing;

	public int getColIndex() {
		return colInd;
	}

	public void setColIndex(int colInd) {
		this.colInd = colInd;
	}

	public int getColInd() {
		return colInd;
	}

	public Indexing getIndexing() {
		return indexing;
	}

	public void setIndexing(Indexing indexing) {
		this.indexing = indexing;
	}

	/**
	 * A leaf term for the searchers: the text with its term type, comparison operator (a
	 * SearchTerm OP_ value) and string type.
	 */
	protected SearchTerm createSearchTerm(String text, int termType, int opType, int stringType) {
		SearchTerm searchTerm = new SearchTerm(text, termType, stringType);
		searchTerm.setOpType(opType);
		return searchTerm;
	}

	/**
	 * Same class and same column; the two masks name the column of each filter.
	 */
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
		if (f == null || f.getClass() != getClass()) {
			return false;
		}
		int fColInd = ((AbstractFilter) f).colInd;
		MaskColumn column = recMask == null ? null : recMask.getMaskColumn(colInd);
		MaskColumn fColumn = fRecMask == null ? null : fRecMask.getMaskColumn(fColInd);
		if (column == null || fColumn == null) {
			return colInd == fColInd;
		}
		return column.getName().equalsIgnoreCase(fColumn.getName());
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((AbstractFilter) obj).colInd == colInd;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + colInd;
	}
}
