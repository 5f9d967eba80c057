/*
 * Helpers of the default searcher: reading the time range of a date search term, turning search
 * terms and parsed queries into the queries run on the index, splitting a query over date search
 * ranges, and merging results over time.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.DateSearchQueryWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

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

	/**
	 * Share (percent) of a complex query's progress taken by the index search (setting
	 * index.adapters.defaultadapter.indexSearchPercentage, default 50).
	 */
	public static double INDEX_SEARCH_PERCENTAGE = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.indexSearchPercentage", 50);

	/** The query a record query builder made from a parsed query. */
	public static class QueryWrapper {
		protected Query query;

		public QueryWrapper(Query query) {
			this.query = query;
		}

		public Query getQuery() {
			return query;
		}
	}

	/** Whether a complex query's steps are recomputed from its time range (setting complexQuery.changeDataStep, default false). */
	public static boolean changeDataStepInComplex() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.changeDataStep", false);
	}

	/** Whether a complex query's results are merged over time (setting complexQuery.mergeStep, default true). */
	public static boolean mergeStepInComplex() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.mergeStep", true);
	}

	/**
	 * The term as the index is searched with: a native search engine query as it is, any other
	 * converted to the formatted form (term type 4); the term itself when it can't be converted.
	 */
	public static SearchTerm createLuceneSearchTerm(SearchTerm searchTerm, boolean searchEngineSearch) {
		if (searchTerm == null || searchEngineSearch) {
			return searchTerm;
		}
		try {
			return SearchTermConverter.convertSearchTerm(searchTerm, SearchTerm.TERM_TYPE_FORMATTED);
		} catch (Exception e) {
			log.error("Failed to convert search term " + searchTerm, e);
			return searchTerm;
		}
	}

	/** A date search term over all time ("[19700101000000 TO 99991231235959]"). */
	public static SearchTerm createAllDateSearchTerm() {
		String from = ZalmerioDateTools.dateToString(new Date(0), ZalmerioDocument.RESOLUTION);
		String to = "99991231235959".substring(0, from.length());
		return new SearchTerm("[" + from + " TO " + to + "]", SearchTerm.TERM_TYPE_FORMATTED, SearchTerm.STRING_TYPE_DATE);
	}

	/**
	 * The index queries of a date term: its "[from TO to]" range over the blocks' startDate and a
	 * filter of the records to that time range. The index's own time range is not needed for that
	 * form. An error for a term without such a range.
	 */
	public static DateSearchQueryWrapper getDataSearchQueryWrapper(SearchTerm dateSearchTerm, long indexStartTime, long indexEndTime) {
		SearchTerm dateTerm = findDateTerm(dateSearchTerm);
		String text = dateTerm == null || dateTerm.getTerm() == null ? null : dateTerm.getTerm().trim();
		if (text == null) {
			return DateSearchQueryWrapper.error();
		}
		Matcher matcher = DATE_RANGE_PATTERN.matcher(text);
		if (!matcher.matches()) {
			return DateSearchQueryWrapper.error();
		}
		long start = ZalmerioDateTools.stringToTime(matcher.group(1));
		long end = ZalmerioDateTools.stringToTime(matcher.group(2));
		return new DateSearchQueryWrapper(text, null, new ScorerTimeRangeFilter(start, end));
	}

	/**
	 * One query per date search part: the query limited to the documents of that part.
	 */
	public static Query[] splitQuery(Query query, DateSearchResults[] dateSearchResults) {
		if (dateSearchResults == null || dateSearchResults.length == 0) {
			return new Query[] {query};
		}
		Query[] queries = new Query[dateSearchResults.length];
		for (int i = 0; i < queries.length; i++) {
			queries[i] = new FilteredQuery(query, new DateSearchResultsFilter(dateSearchResults[i]));
		}
		return queries;
	}

	/** Lets through the documents a date search result set contains. */
	protected static class DateSearchResultsFilter extends Filter {
		protected DateSearchResults dateSearchResults;

		protected DateSearchResultsFilter(DateSearchResults dateSearchResults) {
			this.dateSearchResults = dateSearchResults;
		}

		public DocIdSet getDocIdSet(AtomicReaderContext context, Bits acceptDocs) throws IOException {
			int maxDoc = context.reader().maxDoc();
			FixedBitSet bits = new FixedBitSet(maxDoc);
			for (int doc = 0; doc < maxDoc; doc++) {
				if ((acceptDocs == null || acceptDocs.get(doc)) && dateSearchResults.contains(context.docBase + doc)) {
					bits.set(doc);
				}
			}
			return bits;
		}
	}

	/**
	 * Results in start time order with the results of one start time merged into one, which keeps
	 * each merged result as an over-time entry.
	 */
	public static List mergeLogSearchResultsOverTime(List list) {
		List<LogSearchResult> result = new ArrayList<LogSearchResult>();
		LogSearchResult current = null;
		for (Object o : list) {
			LogSearchResult lsr = (LogSearchResult) o;
			if (current == null || current.getStartTime() != lsr.getStartTime()) {
				current = new LogSearchResult(lsr.getSourceName(), lsr.getStartRef(), lsr.getEndRef(), lsr.getLogId(), lsr.getLogName());
				current.setStartTime(lsr.getStartTime());
				current.setEndTime(lsr.getEndTime());
				current.setSteps(lsr.getSteps());
				result.add(current);
			}
			current.mergeLogSearchResult(lsr);
			current.addLogSearchResultOverTime(lsr);
		}
		return result;
	}

	/*
	 * Record query builders: the index holds blocks of records, so a parsed query becomes a
	 * RecordQuery, which finds the blocks holding the words and then matches each record of them
	 * alone (inside the time range of the date search results, when given); hits count records.
	 * A negated leaf (isNot) is searched positively here: its complement is made by the
	 * collector. The columns of the record mask are not searched separately here.
	 */

	/** A number compared with an operator: no block query of its own (the parsed query is used). */
	public static QueryWrapper createNumericalQuery(String field, String text, int opType, RecordMask recordMask, int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults) {
		return null;
	}

	public static QueryWrapper createRecordQueryFromTermQuery(TermQuery query, RecordMask recordMask, int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults, boolean allowPrefix) {
		return new QueryWrapper(new RecordQuery(query, dateSearchResults));
	}

	public static QueryWrapper createBooleanRecordQuery(BooleanQuery query, RecordMask recordMask, int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults) {
		return new QueryWrapper(new RecordQuery(query, dateSearchResults));
	}

	public static QueryWrapper createPrefixRecordQueryFromPrefixQuery(PrefixQuery query, RecordMask recordMask, int[] columns, boolean isNot, DateSearchResults dateSearchResults) {
		return new QueryWrapper(new RecordQuery(query, dateSearchResults));
	}

	public static QueryWrapper createWildcardRecordQueryFromWildcardQuery(WildcardQuery query, RecordMask recordMask, int[] columns, boolean isNot, DateSearchResults dateSearchResults) {
		return new QueryWrapper(new RecordQuery(query, dateSearchResults));
	}

	public static QueryWrapper createRecordPhraseQueryFromPhraseQuery(PhraseQuery query, RecordMask recordMask, int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults) {
		return new QueryWrapper(new RecordQuery(query, dateSearchResults));
	}
}
