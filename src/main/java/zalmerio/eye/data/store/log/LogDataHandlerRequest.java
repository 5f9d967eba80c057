/*
 * What a log's data handler does after a commit of the log's data: update the log's data info with
 * the commit, and run indexing, analytics and data consumers on the new data.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataHandlerRequest;

public class LogDataHandlerRequest extends ZalmerioDataHandlerRequest {
	protected DataCommit dataCommit;
	protected DataCommit.DataCommitSaveResponse dataCommitSaveResponse;
	protected boolean updateLogDataInfo;
	protected boolean runIndexing;
	protected boolean runAnalytics;
	protected boolean runDataConsumer;

	public LogDataHandlerRequest(DataCommit dataCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse, boolean updateLogDataInfo, boolean runIndexing, boolean runAnalytics, boolean runDataConsumer) {
		this.dataCommit = dataCommit;
		this.dataCommitSaveResponse = dataCommitSaveResponse;
		this.updateLogDataInfo = updateLogDataInfo;
		this.runIndexing = runIndexing;
		this.runAnalytics = runAnalytics;
		this.runDataConsumer = runDataConsumer;
	}

	public DataCommit getDataCommit() {
		return dataCommit;
	}

	public DataCommit.DataCommitSaveResponse getDataCommitSaveResponse() {
		return dataCommitSaveResponse;
	}

	public boolean isUpdateLogDataInfo() {
		return updateLogDataInfo;
	}

	public boolean isRunIndexing() {
		return runIndexing;
	}

	public boolean isRunAnalytics() {
		return runAnalytics;
	}

	public boolean isRunDataConsumer() {
		return runDataConsumer;
	}
}
