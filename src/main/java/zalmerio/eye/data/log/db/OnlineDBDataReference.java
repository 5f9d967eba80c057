/*
 * A position in a database log (the key of a row).
 */
package zalmerio.eye.data.log.db;

import zalmerio.eye.data.source.DataReference;

public class OnlineDBDataReference extends DataReference {
	private static final long serialVersionUID = 1L;

	public OnlineDBDataReference(String key) {
		super(key);
	}

	public static OnlineDBDataReference createOnlineDbDataReference(String key) {
		return new OnlineDBDataReference(key);
	}
}
