/*
 * Base of the adapters that collect a source's data in passes: init with the pass's request, then
 * collect; the pass's status tells whether it failed.
 */
package com.zalmerio.logcollection.collection;

public abstract class CollectionAdapter {
	protected String id;
	protected AdapterCollectionRequest request;
	protected CollectionStatus status = new CollectionStatus();

	public void setId(String id) {
		this.id = id;
	}

	public void init(AdapterCollectionRequest request) throws Exception {
		this.request = request;
		this.status = new CollectionStatus();
		request.setCollectionAdapter(this);
	}

	public abstract void collect() throws Exception;

	public CollectionStatus getStatus() {
		return status;
	}

	public abstract void stop() throws Exception;

	public abstract void close() throws Exception;
}
