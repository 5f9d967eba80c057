/*
 * An open Lucene index of a log as the default searcher uses it: its reader, and a search that
 * feeds a DefaultHitCollector (and, for record searches, lets the collector build its results
 * when the search is done).
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;

public abstract class IndexSearcherWrapper implements Closeable {

	public abstract IndexReader getIndexReader();

	/**
	 * Runs the query into the collector. With updateResults (record searches) the collector's
	 * updateResults() runs afterwards, which builds its results and streams them to the query's
	 * updater; date and reference searches pass false and read the collector themselves.
	 */
	public abstract void search(Query query, DefaultSearcher.DefaultHitCollector collector, boolean updateResults) throws IOException;

	public abstract void close() throws IOException;
}
