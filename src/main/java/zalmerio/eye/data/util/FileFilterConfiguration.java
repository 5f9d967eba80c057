/*
 * The settings of a file filter that travel with a file list request to the node that lists.
 */
package zalmerio.eye.data.util;

import java.io.Serializable;

public class FileFilterConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String filesToExclude;
	protected zalmerio.eye.data.filters.DateFilter dateFilter;

	public void setFilesToExclude(String filesToExclude) {
		this.filesToExclude = filesToExclude;
	}

	public String getFilesToExclude() {
		return filesToExclude;
	}

	public zalmerio.eye.data.filters.DateFilter getDateFilter() {
		return dateFilter;
	}

	public void setDateFilter(zalmerio.eye.data.filters.DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}
}
