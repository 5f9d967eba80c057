/*
 * How one collection pass collects: all of the source's data from its start when no position is
 * kept, or only the data that arrives from now on.
 */
package com.zalmerio.logcollection.collection;

public class CollectionPolicy {
	protected boolean collectAllData = false;

	public boolean isCollectAllData() {
		return collectAllData;
	}

	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}
}
