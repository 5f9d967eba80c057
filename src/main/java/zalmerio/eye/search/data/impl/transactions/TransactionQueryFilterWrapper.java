/*
 * One query of a transactions (complex event) search with the filter it runs; the validators of
 * that query are made for it.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.io.Serializable;

public class TransactionQueryFilterWrapper implements Serializable {
	private static final long serialVersionUID = 1L;
}
