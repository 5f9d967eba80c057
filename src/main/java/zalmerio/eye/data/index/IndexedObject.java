/*
 * Something that can have an index: a log, by id, with its type when known (e.g. "MergeLog",
 * "PROXY_LOG_TYPE").
 */
package zalmerio.eye.data.index;

import zalmerio.eye.LinearBrowsingManager;

public class IndexedObject {
	protected String id;
	protected String type;

	public IndexedObject(String id) {
		this.id = id;
	}

	public IndexedObject(LinearBrowsingManager lbm) {
		this.id = lbm.getId();
		this.type = lbm.getType();
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
}
