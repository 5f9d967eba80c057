/*
 * A routine (single) event that may join a complex event, with what its query says about it.
 */
package zalmerio.eye.search.data.impl.complexevent;

import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataModelComplexRoutineEvent extends SearchDataModelEvent {
	private static final long serialVersionUID = 1L;

	protected ComplexRoutineMetaInfo metaInfo;

	public SearchDataModelComplexRoutineEvent(long time, ComplexRoutineMetaInfo metaInfo) {
		this.time = time;
		this.metaInfo = metaInfo;
	}

	public ComplexRoutineMetaInfo getMetaInfo() {
		return metaInfo;
	}
}
