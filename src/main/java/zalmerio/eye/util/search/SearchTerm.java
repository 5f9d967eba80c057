/*
 * One node of a search expression tree: either a leaf (a term text, with its kind, the columns it
 * applies to, a comparison operator and NOT/exact flags) or an inner node whose children are joined
 * by one operator (AND or OR). Search adapters convert the tree to their own query language.
 */
package zalmerio.eye.util.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SearchTerm implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SearchTerm.class);

	/** Children operators. */
	public static final int AND = 1;
	public static final int OR = 2;

	/** Term types: not yet decided, plain text, regular expression, native query of the search engine. */
	public static final int TERM_TYPE_UNDEFINED = -1;
	public static final int TERM_TYPE_TEXT = 1;
	public static final int TERM_TYPE_REGEXP = 2;
	public static final int TERM_TYPE_SEARCH_ENGINE = 3;
	public static final int TERM_TYPE_FORMATTED = 4;

	/** String types: plain text, a number, a date range. */
	public static final int STRING_TYPE_TEXT = 1;
	public static final int STRING_TYPE_NUMBER = 2;
	public static final int STRING_TYPE_DATE = 3;

	/**
	 * Comparison operators of a leaf: none (match the text), equals one value, a comparison of
	 * numbers or a "from-to" range (the codes NumberFilter passes); -1 marks a term that searchers
	 * skip.
	 */
	public static final int OP_IGNORE = -1;
	public static final int OP_NONE = 0;
	public static final int OP_EQUALS = 7;
	public static final int OP_GREATER = 8;
	public static final int OP_GREATER_EQUALS = 9;
	public static final int OP_LESS = 10;
	public static final int OP_LESS_EQUALS = 11;
	public static final int OP_RANGE = 12;

	protected String term;
	protected int termType = TERM_TYPE_UNDEFINED;
	protected int stringType = STRING_TYPE_TEXT;
	protected int opType = OP_NONE;
	protected int[] columns;
	protected boolean not = false;
	protected boolean exactMatch = false;
	protected boolean isBoolean = false;
	protected boolean forceIpTokensSplit = false;
	protected boolean forceUseNonOptimizeNullSearch = false;
	protected int childrenOperator = AND;
	protected List<SearchTerm> children = new ArrayList<SearchTerm>();

	public SearchTerm() {
	}

	public SearchTerm(String term) {
		this.term = term;
	}

	public SearchTerm(String term, int termType, int stringType) {
		this.term = term;
		this.termType = termType;
		this.stringType = stringType;
	}

	/**
	 * Greater/less comparisons compare numbers; equality and no operator match text.
	 */
	public static boolean isNumericalOpType(int opType) {
		return opType == OP_GREATER || opType == OP_GREATER_EQUALS || opType == OP_LESS || opType == OP_LESS_EQUALS;
	}

	/**
	 * Adds a child joined to its siblings by the given operator.
	 */
	public void addSearchTerm(SearchTerm child, int operator) {
		children.add(child);
		childrenOperator = operator;
	}

	/**
	 * Adds a child joined to its siblings by the current children operator.
	 */
	public void addSearchTerm(SearchTerm child) {
		children.add(child);
	}

	public void setChildrenOperator(int childrenOperator) {
		this.childrenOperator = childrenOperator;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public SearchTerm[] getChildren() {
		return children.toArray(new SearchTerm[children.size()]);
	}

	/**
	 * Simplifies the tree: an inner node with one child and no text of its own takes that child's
	 * place (keeping its own NOT), and children that join their children with the same operator as
	 * their parent are flattened into it.
	 */
	public void normalize() {
		for (SearchTerm child : children) {
			child.normalize();
		}
		List<SearchTerm> flat = new ArrayList<SearchTerm>();
		for (SearchTerm child : children) {
			if (child.hasChildren() && child.term == null && !child.not && child.childrenOperator == childrenOperator && child.children.size() > 1) {
				flat.addAll(child.children);
			} else {
				flat.add(child);
			}
		}
		children = flat;
		if (children.size() == 1 && term == null) {
			SearchTerm only = children.get(0);
			boolean wasNot = not;
			term = only.term;
			termType = only.termType == TERM_TYPE_UNDEFINED ? termType : only.termType;
			stringType = only.stringType;
			opType = only.opType;
			columns = only.columns;
			not = wasNot != only.not;
			exactMatch = only.exactMatch;
			isBoolean = only.isBoolean;
			childrenOperator = only.childrenOperator;
			children = only.children;
		}
	}

	public Object clone() throws CloneNotSupportedException {
		SearchTerm st = (SearchTerm) super.clone();
		st.columns = columns == null ? null : columns.clone();
		st.children = new ArrayList<SearchTerm>(children.size());
		for (SearchTerm child : children) {
			st.children.add((SearchTerm) child.clone());
		}
		return st;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof SearchTerm)) {
			return false;
		}
		return toString().equals(obj.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Query-like text of the tree, e.g. "(error AND NOT timeout)".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (not) {
			sb.append("NOT ");
		}
		if (hasChildren()) {
			sb.append('(');
			for (int i = 0; i < children.size(); i++) {
				if (i > 0) {
					sb.append(childrenOperator == OR ? " OR " : " AND ");
				}
				sb.append(children.get(i));
			}
			sb.append(')');
		} else {
			sb.append(term);
		}
		return sb.toString();
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public int getTermType() {
		return termType;
	}

	public void setTermType(int termType) {
		this.termType = termType;
	}

	public int getStringType() {
		return stringType;
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	public int[] getColumns() {
		return columns;
	}

	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	public boolean isNot() {
		return not;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	public boolean isExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(boolean exactMatch) {
		this.exactMatch = exactMatch;
	}

	public boolean isBoolean() {
		return isBoolean;
	}

	public int getChildrenOperator() {
		return childrenOperator;
	}

	public void setForceIpTokensSplit(boolean forceIpTokensSplit) {
		this.forceIpTokensSplit = forceIpTokensSplit;
	}

	public void setForceUseNonOptimizeNullSearch(boolean forceUseNonOptimizeNullSearch) {
		this.forceUseNonOptimizeNullSearch = forceUseNonOptimizeNullSearch;
	}
}
