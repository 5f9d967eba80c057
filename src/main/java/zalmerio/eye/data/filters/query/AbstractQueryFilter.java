/*
 * A parsed filter query: its entries (words, column conditions), each joined to the previous one by
 * AND or OR, that turn into a SearchTerm tree for the searchers.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.util.search.SearchTerm;

public abstract class AbstractQueryFilter {
	protected static final Logger log = Logger.getLogger(AbstractQueryFilter.class);

	/** Leaves in query order, and for each the operator joining it to the one before. */
	protected List<SearchTerm> entries = new ArrayList<SearchTerm>();
	protected List<Integer> operators = new ArrayList<Integer>();
	protected SearchTerm filterEntriesAsSearchTerm;

	public void addEntry(SearchTerm entry, int operator) {
		entries.add(entry);
		operators.add(operator);
	}

	/**
	 * Rebuilds the term tree from the entries: AND binds closer than OR, so "a b OR c" is
	 * "(a AND b) OR c".
	 */
	public void update() {
		if (entries.isEmpty()) {
			filterEntriesAsSearchTerm = null;
			return;
		}
		SearchTerm or = new SearchTerm();
		SearchTerm and = new SearchTerm();
		for (int i = 0; i < entries.size(); i++) {
			if (i > 0 && operators.get(i) == SearchTerm.OR) {
				or.addSearchTerm(and, SearchTerm.OR);
				and = new SearchTerm();
			}
			and.addSearchTerm(entries.get(i), SearchTerm.AND);
		}
		or.addSearchTerm(and, SearchTerm.OR);
		or.normalize();
		filterEntriesAsSearchTerm = or;
	}

	public SearchTerm getFilterEntriesAsSearchTerm() {
		return filterEntriesAsSearchTerm;
	}
}
