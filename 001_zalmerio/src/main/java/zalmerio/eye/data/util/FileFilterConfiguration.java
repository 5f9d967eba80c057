/*
 * Which files a listing keeps: those not matching the exclude list (comma separated, * as
 * wildcard) and inside the date filter's time window.
 */
package zalmerio.eye.data.util;

import java.io.Serializable;

import zalmerio.eye.data.filters.DateFilter;

public class FileFilterConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String filesToExclude;
	protected DateFilter dateFilter;

	public String getFilesToExclude() {
		return filesToExclude;
	}

	public void setFilesToExclude(String filesToExclude) {
		this.filesToExclude = filesToExclude;
	}

	public DateFilter getDateFilter() {
		return dateFilter;
	}

	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}
}
