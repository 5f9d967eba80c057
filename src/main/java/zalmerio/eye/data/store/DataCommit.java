/*
 * One saved state of a log's store: its id (growing with each commit) and what the store holds at
 * that state.
 */
package zalmerio.eye.data.store;

import java.io.Serializable;

public class DataCommit implements Serializable {
	private static final long serialVersionUID = 1L;

	protected long commitId;
	protected ZalmerioDataInfo dataInfo;

	public DataCommit(long commitId, ZalmerioDataInfo dataInfo) {
		this.commitId = commitId;
		this.dataInfo = dataInfo;
	}

	public long getCommitId() {
		return commitId;
	}

	public ZalmerioDataInfo getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(ZalmerioDataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}

	/**
	 * What saving a commit wrote.
	 */
	public static class DataCommitSaveResponse implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
