/*
 * A source of log data (a file, a set of files, a database table, a store, ...).
 */
package zalmerio.eye.data.source;

public interface DataSource {
}
