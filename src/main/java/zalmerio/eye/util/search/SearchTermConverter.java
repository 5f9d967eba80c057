/*
 * Converts a search term tree from the general form (plain text leaves) to the form of a search
 * engine (formatted leaves: Lucene query text with its special characters escaped, the * and ?
 * wildcards kept), and writes a tree as query text.
 */
package zalmerio.eye.util.search;

import org.apache.log4j.Logger;

public class SearchTermConverter {
	private static final Logger log = Logger.getLogger(SearchTermConverter.class);

	/** Characters of the Lucene query syntax escaped in plain text leaves (not * and ?). */
	protected static final String SPECIAL_CHARACTERS = "\\+-!():^[]\"{}~|&/";

	/**
	 * Query text of the tree: a leaf gives its text (its NOT is applied by the searcher of the
	 * leaf), an inner node its children joined by AND / OR in parentheses, with NOT before negated
	 * children. Null for a null term.
	 */
	public static String getFormattedTerm(SearchTerm searchTerm) {
		if (searchTerm == null) {
			return null;
		}
		if (!searchTerm.hasChildren()) {
			return searchTerm.getTerm();
		}
		StringBuilder sb = new StringBuilder("(");
		SearchTerm[] children = searchTerm.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (i > 0) {
				sb.append(searchTerm.getChildrenOperator() == SearchTerm.OR ? " OR " : " AND ");
			}
			if (children[i].isNot()) {
				sb.append("NOT ");
			}
			sb.append(getFormattedTerm(children[i]));
		}
		return sb.append(')').toString();
	}

	/**
	 * A converted copy of the tree: plain text leaves (term type undefined or text) are escaped and
	 * get the target term type; date, regular expression and native leaves keep their text and
	 * type.
	 */
	public static SearchTerm convertSearchTerm(SearchTerm searchTerm, int target) throws Exception {
		if (searchTerm == null) {
			return null;
		}
		SearchTerm result = (SearchTerm) searchTerm.clone();
		convert(result, target);
		return result;
	}

	protected static void convert(SearchTerm searchTerm, int target) {
		for (SearchTerm child : searchTerm.getChildren()) {
			convert(child, target);
		}
		int type = searchTerm.getTermType();
		if (searchTerm.getTerm() != null && (type == SearchTerm.TERM_TYPE_UNDEFINED || type == SearchTerm.TERM_TYPE_TEXT)) {
			if (searchTerm.getStringType() != SearchTerm.STRING_TYPE_DATE) {
				searchTerm.setTerm(escape(searchTerm.getTerm()));
			}
			searchTerm.setTermType(target);
		} else if (searchTerm.getTerm() == null && searchTerm.hasChildren() && type != SearchTerm.TERM_TYPE_SEARCH_ENGINE) {
			searchTerm.setTermType(target);
		}
	}

	protected static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (SPECIAL_CHARACTERS.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
