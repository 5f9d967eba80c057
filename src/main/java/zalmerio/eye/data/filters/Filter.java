/*
 * A test on the records of a log: which column types it applies to and the same test as a search
 * term for the searchers.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;

import zalmerio.eye.util.search.SearchTerm;

public interface Filter extends Serializable {

	String[] forMaskType();

	SearchTerm getFilterEntriesAsSearchTerm();
}
