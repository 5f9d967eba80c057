/*
 * One record of a log split into its column values (text, numbers or dates), in the order of the
 * columns of its record mask.
 */
package zalmerio.eye.data;

import java.io.Serializable;

public class Record implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Object[] fields;

	public Record(Object[] fields) {
		this.fields = fields;
	}

	/**
	 * The value of the column, or null for a column the record does not have.
	 */
	public Object getFieldAt(int index) {
		return fields != null && index >= 0 && index < fields.length ? fields[index] : null;
	}
}
