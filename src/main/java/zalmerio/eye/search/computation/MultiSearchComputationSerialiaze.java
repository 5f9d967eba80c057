/*
 * What a computation over several sources stores in its result's repository: the stored
 * computation of each source (log id).
 */
package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MultiSearchComputationSerialiaze implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Map<String, SearchComputationSerialiaze> sourceToCache = new HashMap<String, SearchComputationSerialiaze>();

	public Map<String, SearchComputationSerialiaze> getSourceToCache() {
		return sourceToCache;
	}
}
