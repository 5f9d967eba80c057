/*
 * The index queries a date search term turns into: the "startDate" range query over index blocks,
 * the matching time range query, and the filter that keeps only records inside the range; or an
 * error when the term can't be read.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.util.date;

public class DateSearchQueryWrapper {
	protected boolean error;
	protected String dateSearchQuery;
	protected String timeRangeSearchQuery;
	protected ScorerTimeRangeFilter scorerTimeRangeFilter;

	public DateSearchQueryWrapper(String dateSearchQuery, String timeRangeSearchQuery, ScorerTimeRangeFilter scorerTimeRangeFilter) {
		this.dateSearchQuery = dateSearchQuery;
		this.timeRangeSearchQuery = timeRangeSearchQuery;
		this.scorerTimeRangeFilter = scorerTimeRangeFilter;
	}

	public static DateSearchQueryWrapper error() {
		DateSearchQueryWrapper wrapper = new DateSearchQueryWrapper(null, null, null);
		wrapper.error = true;
		return wrapper;
	}

	public boolean isError() {
		return error;
	}

	public String getDateSearchQuery() {
		return dateSearchQuery;
	}

	public String getTimeRangeSearchQuery() {
		return timeRangeSearchQuery;
	}

	public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
		return scorerTimeRangeFilter;
	}
}
