/*
 * A position in a records model: the data reference of each log (under the null key when the model
 * has a single source).
 */
package zalmerio.eye.search.data.impl.records;

import java.util.HashMap;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.SearchDataModelRef;

public class SearchDataRecordsRef implements SearchDataModelRef {
	private static final long serialVersionUID = 1L;

	protected HashMap<String, DataReference> refs = new HashMap<String, DataReference>();

	public void setRef(String logId, DataReference ref) {
		refs.put(logId, ref);
	}

	public DataReference getRef(String logId) {
		return refs.get(logId);
	}
}
