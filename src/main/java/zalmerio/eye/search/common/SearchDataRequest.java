/*
 * What a search was asked for, as far as its result's models need it: the repository of the
 * result, whether it is read-only, and the time range searched.
 */
package zalmerio.eye.search.common;

import java.io.Serializable;

public class SearchDataRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	protected SearchDataRepository repository;
	protected boolean readOnly;
	protected long startTime;
	protected long endTime;

	public SearchDataRequest(SearchDataRepository repository, boolean readOnly, long startTime, long endTime) {
		this.repository = repository;
		this.readOnly = readOnly;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public SearchDataRepository getRepository() {
		return repository;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
