/*
 * The layout a log's records are read and indexed with; filters keep the one they were set up for
 * (a RecordMask for records split into columns).
 */
package zalmerio.eye.data;

public interface Indexing {
}
