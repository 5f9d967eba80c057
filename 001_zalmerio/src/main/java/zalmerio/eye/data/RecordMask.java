/*
 * The layout of a log's records: the names of its columns and which column holds the record time
 * (-1 when the records have no date column), and the date format the record time is written in.
 */
package zalmerio.eye.data;

import java.io.Serializable;

public class RecordMask implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String[] columnNames;
	protected int dateColumnIndex = -1;
	protected String dateFormat;

	public RecordMask(String[] columnNames, int dateColumnIndex) {
		this.columnNames = columnNames;
		this.dateColumnIndex = dateColumnIndex;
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

	/** The java.text.SimpleDateFormat pattern of the record time at the start of a record; null without one. */
	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
