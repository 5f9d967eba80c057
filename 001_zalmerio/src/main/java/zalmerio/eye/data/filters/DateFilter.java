/*
 * Keeps the records of a time range: from the min date to the max date, either bound open when
 * null. As a search term it is the date range the searchers read ("[from TO to]" of index dates).
 */
package zalmerio.eye.data.filters;

import java.util.Date;

import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioDateTools;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioDocument;
import zalmerio.eye.util.search.SearchTerm;

public class DateFilter extends AbstractFilter {
	private static final long serialVersionUID = 1L;

	protected Date minDate;
	protected Date maxDate;

	public DateFilter(Date minDate, Date maxDate) {
		this.minDate = minDate;
		this.maxDate = maxDate;
	}

	public Date getMinDate() {
		return minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	@Override
	public String[] forMaskType() {
		return new String[] {"date"};
	}

	@Override
	public SearchTerm getFilterEntriesAsSearchTerm() {
		String from = ZalmerioDateTools.dateToString(minDate == null ? new Date(0) : minDate, ZalmerioDocument.RESOLUTION);
		String to = maxDate == null ? "99991231235959".substring(0, from.length()) : ZalmerioDateTools.dateToString(maxDate, ZalmerioDocument.RESOLUTION);
		return new SearchTerm("[" + from + " TO " + to + "]", SearchTerm.TERM_TYPE_FORMATTED, SearchTerm.STRING_TYPE_DATE);
	}
}
