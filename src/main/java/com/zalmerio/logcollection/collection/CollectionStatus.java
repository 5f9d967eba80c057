/*
 * How a collection pass ended: in error or not, with the error's key.
 */
package com.zalmerio.logcollection.collection;

public class CollectionStatus {
	protected boolean error;
	protected String errorKey;

	public boolean isError() {
		return error;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public void setError(String errorKey) {
		this.error = true;
		this.errorKey = errorKey;
	}
}
