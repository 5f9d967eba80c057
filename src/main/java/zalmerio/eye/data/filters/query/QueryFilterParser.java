/*
 * Parses a filter query such as  error "disk full" OR level:WARN NOT timeout  against a log's
 * record mask: words and quoted phrases are entries joined by AND unless "OR" stands between them;
 * "NOT" negates the next entry; "column:value" limits an entry to that column of the record mask
 * (an unknown column name leaves the text as is).
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.search.SearchTerm;

public class QueryFilterParser {
	private static final Logger log = Logger.getLogger(QueryFilterParser.class);

	public AbstractQueryFilter parseQuery(String query, RecordMask recordMask) throws Exception {
		if (query == null) {
			return null;
		}
		QueryFilter filter = new QueryFilter(query);
		int operator = SearchTerm.AND;
		boolean not = false;
		for (String token : tokenize(query)) {
			if (token.equals("OR")) {
				operator = SearchTerm.OR;
				continue;
			}
			if (token.equals("AND")) {
				continue;
			}
			if (token.equals("NOT")) {
				not = true;
				continue;
			}
			SearchTerm entry = new SearchTerm();
			entry.setTermType(SearchTerm.TERM_TYPE_TEXT);
			String text = token;
			int colon = token.startsWith("\"") ? -1 : token.indexOf(':');
			if (colon > 0 && recordMask != null) {
				int column = recordMask.getColumnIndex(token.substring(0, colon));
				if (column >= 0) {
					entry.setColumns(new int[] {column});
					text = token.substring(colon + 1);
				}
			}
			if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
				text = text.substring(1, text.length() - 1);
				entry.setExactMatch(true);
			}
			entry.setTerm(text);
			entry.setNot(not);
			filter.addEntry(entry, operator);
			operator = SearchTerm.AND;
			not = false;
		}
		return filter;
	}

	/**
	 * Splits on blanks, keeping quoted phrases (with their quotes) as one token.
	 */
	protected List<String> tokenize(String query) throws Exception {
		List<String> tokens = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (char c : query.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				current.append(c);
			} else if (Character.isWhitespace(c) && !quoted) {
				if (current.length() > 0) {
					tokens.add(current.toString());
					current.setLength(0);
				}
			} else {
				current.append(c);
			}
		}
		if (quoted) {
			throw new Exception("Unbalanced quotes in query: " + query);
		}
		if (current.length() > 0) {
			tokens.add(current.toString());
		}
		return tokens;
	}
}
