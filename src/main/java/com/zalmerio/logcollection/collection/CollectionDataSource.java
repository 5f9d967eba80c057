/*
 * A source an adapter collects from, linked to the request of the pass.
 */
package com.zalmerio.logcollection.collection;

public interface CollectionDataSource {
	void setRequest(AdapterCollectionRequest request);
}
