/*
 * The layout of a log's records: the names of its columns and which column holds the record time
 * (-1 when the records have no date column), and the date pattern of that column when it has one.
 */
package zalmerio.eye.data;

import java.io.Serializable;

import zalmerio.eye.data.masks.MaskColumn;

public class RecordMask implements Serializable, Indexing {
	private static final long serialVersionUID = 1L;

	protected String[] columnNames;
	protected int dateColumnIndex = -1;
	protected String datePattern;

	public RecordMask(String[] columnNames, int dateColumnIndex) {
		this.columnNames = columnNames;
		this.dateColumnIndex = dateColumnIndex;
	}

	public RecordMask(String[] columnNames, int dateColumnIndex, String datePattern) {
		this(columnNames, dateColumnIndex);
		this.datePattern = datePattern;
	}

	/**
	 * Index of the named column (case-insensitive), or -1.
	 */
	public int getColumnIndex(String name) {
		if (columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {
				if (columnNames[i].equalsIgnoreCase(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getDateColumnIndex() {
		return dateColumnIndex;
	}

	/** The java.text.SimpleDateFormat pattern of the date column (a record starts with its time); null without one. */
	public String getDatePattern() {
		return datePattern;
	}

	/**
	 * The column at the index (the date column with the mask's date pattern), or null.
	 */
	public MaskColumn getMaskColumn(int index) {
		if (columnNames == null || index < 0 || index >= columnNames.length) {
			return null;
		}
		return new MaskColumn(columnNames[index], index == dateColumnIndex ? datePattern : null);
	}

	public MaskColumn[] getMaskColumns() {
		MaskColumn[] columns = new MaskColumn[columnNames == null ? 0 : columnNames.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = getMaskColumn(i);
		}
		return columns;
	}
}
