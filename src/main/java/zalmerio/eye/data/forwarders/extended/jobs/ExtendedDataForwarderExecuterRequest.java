/*
 * What a data forwarding job forwards: the log, the extended forwarder, its outputs (protocols),
 * whether the forwarder definitions are reloaded first, and the store's last data id when known.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import java.io.Serializable;
import java.util.List;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;

public class ExtendedDataForwarderExecuterRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String logId;
	protected String externalDataForwarderId;
	protected boolean forceReload;
	protected long storeDataLastId = -1;
	protected List<DataForwarderWrapper> protocols;

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getExternalDataForwarderId() {
		return externalDataForwarderId;
	}

	public void setExternalDataForwarderId(String externalDataForwarderId) {
		this.externalDataForwarderId = externalDataForwarderId;
	}

	public boolean isForceReload() {
		return forceReload;
	}

	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}

	public long getStoreDataLastId() {
		return storeDataLastId;
	}

	public void setStoreDataLastId(long storeDataLastId) {
		this.storeDataLastId = storeDataLastId;
	}

	public List<DataForwarderWrapper> getProtocols() {
		return protocols;
	}

	public void setProtocols(List<DataForwarderWrapper> protocols) {
		this.protocols = protocols;
	}
}
