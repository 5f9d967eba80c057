/*
 * The two content blocks of a segment record as read from its file, not decoded.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

public class SimpleSegementTransactionsWrapperBytes {

	protected byte[] transactionsBytes;
	protected byte[] dataBytes;

	public byte[] getTransactionsBytes() {
		return transactionsBytes;
	}

	public void setTransactionsBytes(byte[] transactionsBytes) {
		this.transactionsBytes = transactionsBytes;
	}

	public byte[] getDataBytes() {
		return dataBytes;
	}

	public void setDataBytes(byte[] dataBytes) {
		this.dataBytes = dataBytes;
	}
}
