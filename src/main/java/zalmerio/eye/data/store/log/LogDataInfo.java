/*
 * What the log store knows of a log's data: the reference of its first record and its last commit.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;

public class LogDataInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected DataReference firstDataRef;
	protected DataCommit lastDataCommit;

	public DataReference getFirstDataRef() {
		return firstDataRef;
	}

	public DataCommit getLastDataCommit() {
		return lastDataCommit;
	}

	public void setLastDataCommit(DataCommit lastDataCommit) {
		this.lastDataCommit = lastDataCommit;
	}
}
