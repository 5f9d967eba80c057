/*
 * The content of a transactions segment: its transactions (the basic block) and their data (the
 * data block), each written to and read from its own object stream; or, when read bytes-only, the
 * two blocks as raw bytes to be written back unchanged.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SimpleSegementTransactionsWrapper {

	protected Object transactions;
	protected Object data;
	protected SimpleSegementTransactionsWrapperBytes bytes;
	protected SimpleTransactionsRepositoryWritePolicy writePolicy;
	protected SimpleTransactionsRepositoryReadPolicy readPolicy;
	protected boolean readTransactionsData = true;

	public Object getTransactions() {
		return transactions;
	}

	public void setTransactions(Object transactions) {
		this.transactions = transactions;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public SimpleSegementTransactionsWrapperBytes getBytes() {
		return bytes;
	}

	public void setBytes(SimpleSegementTransactionsWrapperBytes bytes) {
		this.bytes = bytes;
	}

	public void setWritePolicy(SimpleTransactionsRepositoryWritePolicy writePolicy) {
		this.writePolicy = writePolicy;
	}

	public void setReadPolicy(SimpleTransactionsRepositoryReadPolicy readPolicy) {
		this.readPolicy = readPolicy;
	}

	/**
	 * False when the data block was skipped on read.
	 */
	public void setReadTransactionsData(boolean readTransactionsData) {
		this.readTransactionsData = readTransactionsData;
	}

	public void writeTransactionsObjectBasic(ObjectOutputStream out) throws IOException {
		out.writeObject(transactions);
	}

	public void writeTransactionsObjectData(ObjectOutputStream out) throws IOException {
		out.writeObject(data);
	}

	public void readTransactionsObjectBasic(ObjectInputStream in) throws IOException, ClassNotFoundException {
		transactions = in.readObject();
	}

	public void readTransactionsObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		data = in.readObject();
		readTransactionsData = true;
	}
}
