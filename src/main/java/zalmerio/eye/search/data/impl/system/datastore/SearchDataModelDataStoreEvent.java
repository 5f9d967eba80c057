/*
 * One block of a log's store as an event of a data-store search model: the block, its time (read
 * time of a detailed block, else its start), the gaps since the previous block of the log, and the
 * log's meta.
 */
package zalmerio.eye.search.data.impl.system.datastore;

import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataModelDataStoreEvent extends SearchDataModelEvent {
	private static final long serialVersionUID = 1L;

	protected FileBlockInfo fileBlockEvent;
	protected long timeFromPreviousEnd;
	protected long timeFromPreviousStart;
	protected SearchDataModelDataStoreMeta meta;

	public FileBlockInfo getFileBlockEvent() {
		return fileBlockEvent;
	}

	public void setFileBlockEvent(FileBlockInfo fileBlockEvent) {
		this.fileBlockEvent = fileBlockEvent;
	}

	public void setTimeFromPreviousEnd(long timeFromPreviousEnd) {
		this.timeFromPreviousEnd = timeFromPreviousEnd;
	}

	public long getTimeFromPreviousStart() {
		return timeFromPreviousStart;
	}

	public void setTimeFromPreviousStart(long timeFromPreviousStart) {
		this.timeFromPreviousStart = timeFromPreviousStart;
	}

	public SearchDataModelDataStoreMeta getMeta() {
		return meta;
	}

	public void setMeta(SearchDataModelDataStoreMeta meta) {
		this.meta = meta;
	}
}
