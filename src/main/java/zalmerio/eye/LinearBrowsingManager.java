/*
 * An open log: its id, name, host and type, the layout of its records and the builder of the data
 * source it is read from.
 */
package zalmerio.eye;

import org.apache.log4j.Logger;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.source.LinearDataBuilder;

public class LinearBrowsingManager {
	protected static final Logger log = Logger.getLogger(LinearBrowsingManager.class);

	protected String id;
	protected String name;
	protected String host;
	protected String type;
	protected RecordMask recordMask;
	protected LinearDataBuilder linearDataBuilder;
	protected boolean disposed = false;

	public LinearBrowsingManager(String id, String name, String type, LinearDataBuilder linearDataBuilder) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.linearDataBuilder = linearDataBuilder;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getType() {
		return type;
	}

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public LinearDataBuilder getLinearDataBuilder() {
		return linearDataBuilder;
	}

	public LinearDataBuilder getDefaultLinearDataBuilder() {
		return linearDataBuilder;
	}

	/**
	 * Releases the log's data source; the manager is not used afterwards.
	 */
	public void dispose() {
		disposed = true;
	}
}
