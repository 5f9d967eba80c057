/*
 * Records of one log found by an outside search (a search engine other than the log's index): the
 * references of the matching records and their times.
 */
package zalmerio.eye.search.shredder.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.source.DataReference;

public class ExternalSearchRecordsLogData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String logId;
	protected List<DataReference> refs = new ArrayList<DataReference>();
	protected List<Long> times = new ArrayList<Long>();

	public ExternalSearchRecordsLogData(String logId) {
		this.logId = logId;
	}

	public String getLogId() {
		return logId;
	}

	public List<DataReference> getRefs() {
		return refs;
	}

	public List<Long> getTimes() {
		return times;
	}
}
