/*
 * The settings of a merged log: the ids of the logs it shows together.
 */
package zalmerio.eye.merge;

public class MergeBrowserInfo {
	protected String[] logBrowsingIds;

	public MergeBrowserInfo(String[] logBrowsingIds) {
		this.logBrowsingIds = logBrowsingIds;
	}

	public String[] getLogBrowsingIds() {
		return logBrowsingIds;
	}
}
