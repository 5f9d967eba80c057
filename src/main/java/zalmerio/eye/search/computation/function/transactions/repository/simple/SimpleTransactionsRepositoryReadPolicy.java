/*
 * How a read loads the segments' content: decoded, or bytes only (kept raw, to be written back).
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

public class SimpleTransactionsRepositoryReadPolicy {

	protected boolean readBytesOnly;

	public boolean isReadBytesOnly() {
		return readBytesOnly;
	}

	public void setReadBytesOnly(boolean readBytesOnly) {
		this.readBytesOnly = readBytesOnly;
	}
}
