/*
 * The data source of one member log of a merged log: reads the member's own data source and
 * knows the member's browsing manager; its id is the member log's id.
 */
package zalmerio.eye.merge;

import java.util.Comparator;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;

public class LogBrowsingDataSource implements LinearDataSource {
	protected LinearBrowsingManager logBrowsingManager;

	public LogBrowsingDataSource(LinearBrowsingManager logBrowsingManager) {
		this.logBrowsingManager = logBrowsingManager;
	}

	public LinearBrowsingManager getLogBrowsingManager() {
		return logBrowsingManager;
	}

	protected LinearDataSource getDataSource() {
		return logBrowsingManager.getLinearDataBuilder().getLinearDataSource();
	}

	public String getID() {
		return logBrowsingManager.getId();
	}

	public Comparator getDataRefComparator() {
		return getDataSource().getDataRefComparator();
	}

	public DataReference getRef() {
		return getDataSource().getRef();
	}

	public void goToByRef(DataReference ref) throws Exception {
		getDataSource().goToByRef(ref);
	}

	public void goStart() throws Exception {
		getDataSource().goStart();
	}

	public void goEnd() throws Exception {
		getDataSource().goEnd();
	}
}
