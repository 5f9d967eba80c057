/*
 * A position in a log's data: a key that names where a record (or block of records) starts, such as
 * "file@offset" for files or an offset in a store. Search results, doc scores and caches keep
 * these references to go back to the data; the key alone is enough to rebuild one.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.store.StoreFileDataReference;

public abstract class DataReference implements Serializable {
	private static final long serialVersionUID = 1L;

	protected static final Logger log = Logger.getLogger(DataReference.class);

	protected String key;

	protected DataReference() {
	}

	protected DataReference(String key) {
		this.key = key;
	}

	/**
	 * Rebuilds a reference from its key, as stored in caches and index properties; keys written by
	 * the store name a store file position, so a store file reference is made. Null for a null key.
	 */
	public static DataReference createInstanceFromKey(String key) {
		if (key == null) {
			return null;
		}
		return new StoreFileDataReference(key);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		String otherKey = ((DataReference) obj).key;
		return key == null ? otherKey == null : key.equals(otherKey);
	}

	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	public String toString() {
		return key;
	}
}
