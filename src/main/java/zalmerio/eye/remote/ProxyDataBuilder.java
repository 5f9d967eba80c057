/*
 * The data builder of a proxy log: a log of another node shown here. It knows the remote log's
 * id, whether the proxy is enabled, and the communication with the node that holds the log.
 */
package zalmerio.eye.remote;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.eye.data.source.LinearDataBuilder;

public class ProxyDataBuilder extends LinearDataBuilder {
	protected String remoteLogId;
	protected boolean enabled = true;
	protected ZalmeRioClientCommunication comMgr;

	public ProxyDataBuilder(String remoteLogId, ZalmeRioClientCommunication comMgr) {
		super(new ProxyLinearDataSource(remoteLogId));
		this.remoteLogId = remoteLogId;
		this.comMgr = comMgr;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRemoteLogId() {
		return remoteLogId;
	}

	public ZalmeRioClientCommunication getComMgr() {
		return comMgr;
	}
}
