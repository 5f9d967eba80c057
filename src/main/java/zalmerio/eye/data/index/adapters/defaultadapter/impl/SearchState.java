/*
 * Where a log search stopped, kept in the query between calls so a partial (paged or cancelled)
 * search can go on from there.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.Serializable;

public class SearchState implements Serializable {
	private static final long serialVersionUID = 1L;

	protected boolean completed = false;

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
