/*
 * What a collection adapter collects of the node's own logs: the log, and the filters its data
 * must pass.
 */
package zalmerio.eye.logcollection.data;

import zalmerio.eye.data.filters.FilterCollection;

public class ZalmerioLogLocationInfo {
	protected String lbmId;
	protected FilterCollection lbmFilterCollection;

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public FilterCollection getLbmFilterCollection() {
		return lbmFilterCollection;
	}

	public void setLbmFilterCollection(FilterCollection lbmFilterCollection) {
		this.lbmFilterCollection = lbmFilterCollection;
	}
}
