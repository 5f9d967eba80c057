/*
 * The answer of a repository write (the segments given carry their new file positions).
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

public class SimpleTransactionsRepositoryWriteResponse {
}
