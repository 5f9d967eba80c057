/*
 * An open merged log (type "MergeLog"): several logs shown as one, read through a
 * MultiLogBrowsingDataSource over the member logs.
 */
package zalmerio.eye.merge;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.source.LinearDataBuilder;

public class MergedLogBrowserManager extends LogBrowsingManager {
	public static final String MERGE_LOG_TYPE = "MergeLog";

	protected MergeBrowserInfo mergeBrowserInfo;

	public MergedLogBrowserManager(String id, String name, MergeBrowserInfo mergeBrowserInfo, MultiLogBrowsingDataSource dataSource) {
		super(id, name, MERGE_LOG_TYPE, new LinearDataBuilder(dataSource));
		this.mergeBrowserInfo = mergeBrowserInfo;
	}

	public MergeBrowserInfo getMergeBrowserInfo() {
		return mergeBrowserInfo;
	}
}
