/*
 * What the log store knows of a log's data: the reference of its first record.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;

public class LogDataInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected DataReference firstDataRef;

	public DataReference getFirstDataRef() {
		return firstDataRef;
	}
}
