/*
 * One column of a record mask: its name and, for a date column, the pattern its dates are written
 * with.
 */
package zalmerio.eye.data.masks;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MaskColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String datePattern;

	public MaskColumn(String name, String datePattern) {
		this.name = name;
		this.datePattern = datePattern;
	}

	public String getName() {
		return name;
	}

	/**
	 * The date as this column writes it, or null when the column has no date pattern.
	 */
	public Object format(Date date) {
		return datePattern == null || date == null ? null : new SimpleDateFormat(datePattern).format(date);
	}
}
