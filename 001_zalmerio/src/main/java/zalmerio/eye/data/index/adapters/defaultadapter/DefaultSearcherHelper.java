/*
 * Helpers of the default searcher: reading the time range of a date search term.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.util.search.SearchTerm;

public class DefaultSearcherHelper {
	private static final Logger log = Logger.getLogger(DefaultSearcherHelper.class);

	/** A date search term: "[from TO to]" of two date terms (the form of DefaultSearcher.DATE_FILTER_PATTERN). */
	protected static final Pattern DATE_RANGE_PATTERN = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");

	/**
	 * {start, end} in ms of the first date leaf ("[from TO to]" of date terms) of the tree; -1 for
	 * what is not found.
	 */
	public static long[] getStartAndEndTimeFromDateSearchTerm(SearchTerm searchTerm) {
		long[] startEnd = new long[] {-1, -1};
		SearchTerm dateTerm = findDateTerm(searchTerm);
		if (dateTerm != null) {
			Matcher matcher = DATE_RANGE_PATTERN.matcher(dateTerm.getTerm().trim());
			if (matcher.matches()) {
				startEnd[0] = ZalmerioDateTools.stringToTime(matcher.group(1));
				startEnd[1] = ZalmerioDateTools.stringToTime(matcher.group(2));
			}
		}
		return startEnd;
	}

	protected static SearchTerm findDateTerm(SearchTerm searchTerm) {
		if (searchTerm == null) {
			return null;
		}
		if (searchTerm.getStringType() == SearchTerm.STRING_TYPE_DATE && searchTerm.getTerm() != null) {
			return searchTerm;
		}
		for (SearchTerm child : searchTerm.getChildren()) {
			SearchTerm found = findDateTerm(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
