/*
 * What a search computation stores in its result's repository (as "computation"/"obj"): the
 * reference to where its data model stands.
 */
package zalmerio.eye.search.computation;

import java.io.Serializable;

public class SearchComputationSerialiaze implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Object dataRef;

	public Object getDataRef() {
		return dataRef;
	}

	public void setDataRef(Object dataRef) {
		this.dataRef = dataRef;
	}
}
