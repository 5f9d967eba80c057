/*
 * A reference to a record position inside one file of the log store; the key is
 * "storeFile@position". A reference may also name a block of the store by its id.
 */
package zalmerio.eye.data.log.store;

public class StoreFileDataReference extends StoreDataReference {
	private static final long serialVersionUID = 1L;

	protected long blockId = -1;

	public StoreFileDataReference() {
	}

	public StoreFileDataReference(String key) {
		super(key);
	}

	public long getBlockId() {
		return blockId;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	/**
	 * The store file part of the key (before the last '@'), or the whole key without one.
	 */
	public String getFileName() {
		int at = key == null ? -1 : key.lastIndexOf('@');
		return at < 0 ? key : key.substring(0, at);
	}

	/**
	 * The position part of the key (after the last '@'), or -1 without one.
	 */
	public long getPosition() {
		int at = key == null ? -1 : key.lastIndexOf('@');
		return at < 0 ? -1 : Long.parseLong(key.substring(at + 1));
	}
}
