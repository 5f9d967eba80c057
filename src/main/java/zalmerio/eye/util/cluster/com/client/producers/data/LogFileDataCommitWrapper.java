/*
 * A commit of a log's store files as sent to the other nodes of a cluster: the log, its data info,
 * the commit and what saving it wrote.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import java.io.Serializable;

import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;

public class LogFileDataCommitWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String lbmId;
	protected LogDataInfo logDataInfo;
	protected LogFileDataCommit dataCommit;
	protected DataCommit.DataCommitSaveResponse saveResponse;

	public LogFileDataCommitWrapper(String lbmId, LogDataInfo logDataInfo, LogFileDataCommit dataCommit, DataCommit.DataCommitSaveResponse saveResponse) {
		this.lbmId = lbmId;
		this.logDataInfo = logDataInfo;
		this.dataCommit = dataCommit;
		this.saveResponse = saveResponse;
	}
}
