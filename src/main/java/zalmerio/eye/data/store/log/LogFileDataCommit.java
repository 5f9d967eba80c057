/*
 * A commit of a log's data kept in store files.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;

public class LogFileDataCommit extends DataCommit {
	private static final long serialVersionUID = 1L;

	public LogFileDataCommit(long commitId, ZalmerioFilesInfo filesInfo) {
		super(commitId, filesInfo);
	}
}
