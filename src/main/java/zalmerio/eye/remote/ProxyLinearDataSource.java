/*
 * The data source of a proxy log: the data lies on another node, so here it only keeps the
 * position it was moved to (references of the remote log, ordered by key).
 */
package zalmerio.eye.remote;

import java.util.Comparator;

import zalmerio.eye.data.log.AbstractLogDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

public class ProxyLinearDataSource implements LinearDataSource {
	protected String remoteLogId;
	protected DataReference ref;
	protected DataReference startRef;
	protected DataReference endRef;

	public ProxyLinearDataSource(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}

	public String getID() {
		return remoteLogId;
	}

	public Comparator getDataRefComparator() {
		return AbstractLogDataSource.KEY_COMPARATOR;
	}

	public DataReference getRef() {
		return ref;
	}

	public void goToByRef(DataReference ref) {
		this.ref = ref;
	}

	public void goStart() {
		ref = startRef;
	}

	public void goEnd() {
		ref = endRef;
	}

	public void setBounds(DataReference startRef, DataReference endRef) {
		this.startRef = startRef;
		this.endRef = endRef;
	}
}
