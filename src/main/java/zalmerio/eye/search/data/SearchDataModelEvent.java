/*
 * One event of a search data model, at its time.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

public class SearchDataModelEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	protected long time;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
