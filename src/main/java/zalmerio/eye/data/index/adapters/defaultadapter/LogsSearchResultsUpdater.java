/*
 * Receives partial results of a log search while it runs (streamed per log), and the ids of logs
 * whose search failed.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

public interface LogsSearchResultsUpdater {

	public void update(LogSearchResults results);

	public void updateFailure(String lbmId);
}
