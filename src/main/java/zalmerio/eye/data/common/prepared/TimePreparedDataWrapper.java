/*
 * Prepared (pre-computed) data of one log over time: a list of per-time results, kept in ascending
 * time order by the code that fills it, with the log id, the kind of data and the time it was made.
 * Merging another wrapper appends its results.
 */
package zalmerio.eye.data.common.prepared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimePreparedDataWrapper<T> implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	protected List<T> preparedDataResults = new ArrayList<T>();
	protected String logId;
	protected String type;
	protected long createdTime;

	public void addPreparedDataResult(T result) {
		preparedDataResults.add(result);
	}

	public void setPreparedDataResults(List<T> preparedDataResults) {
		this.preparedDataResults = preparedDataResults;
	}

	public List<T> getPreparedDataResults() {
		return preparedDataResults;
	}

	/**
	 * The latest result, or null when there is none.
	 */
	public T getPreparedLastDataResult() {
		return preparedDataResults.isEmpty() ? null : preparedDataResults.get(preparedDataResults.size() - 1);
	}

	public void merge(TimePreparedDataWrapper<T> other) {
		if (other != null && other != this) {
			preparedDataResults.addAll(other.getPreparedDataResults());
		}
	}

	/**
	 * Estimated bytes held: the wrapper and, per result, a reference and a small object.
	 */
	public long getMemorySize() {
		return 72L + preparedDataResults.size() * 48L;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	@SuppressWarnings("unchecked")
	@Override
	public TimePreparedDataWrapper<T> clone() throws CloneNotSupportedException {
		TimePreparedDataWrapper<T> c = (TimePreparedDataWrapper<T>) super.clone();
		c.preparedDataResults = new ArrayList<T>(preparedDataResults);
		return c;
	}
}
