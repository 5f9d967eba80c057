/*
 * A reference to a position in the log store (the node's own copy of collected log data).
 */
package zalmerio.eye.data.log.store;

import zalmerio.eye.data.source.DataReference;

public abstract class StoreDataReference extends DataReference {
	private static final long serialVersionUID = 1L;

	protected StoreDataReference() {
	}

	protected StoreDataReference(String key) {
		super(key);
	}
}
