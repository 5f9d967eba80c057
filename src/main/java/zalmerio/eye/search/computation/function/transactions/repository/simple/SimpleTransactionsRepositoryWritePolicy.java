/*
 * How a write stores the segments' content; handed to each wrapper written.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

public class SimpleTransactionsRepositoryWritePolicy {
}
