/*
 * What a search learned about one log beside its hits: the start and end references of the data
 * that was searched.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;

public class LogSearchInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String logId;
	protected DataReference[] endRefs;

	public LogSearchInfo(String logId) {
		this.logId = logId;
	}

	public String getLogId() {
		return logId;
	}

	public DataReference[] getEndRefs() {
		return endRefs;
	}

	public void setEndRefs(DataReference[] endRefs) {
		this.endRefs = endRefs;
	}
}
