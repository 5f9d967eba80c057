/*
 * A collection of data filters applied to the records fetched from a source; a transient
 * collection is used for one fetch only and not kept with the source.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCollection implements Serializable {
	private static final long serialVersionUID = 1L;

	protected List<Filter> filters = new ArrayList<Filter>();
	protected boolean transientFilter = true;

	public void addFilter(Filter filter) {
		filters.add(filter);
	}

	public void setTransientFilter(boolean transientFilter) {
		this.transientFilter = transientFilter;
	}
}
