/*
 * What a routine event's query says about it inside a complex event: whether it is a start event.
 */
package zalmerio.eye.search.data.impl.complexevent;

import java.io.Serializable;

public class ComplexRoutineMetaInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected boolean startEvent;

	public ComplexRoutineMetaInfo(boolean startEvent) {
		this.startEvent = startEvent;
	}

	public boolean isStartEvent() {
		return startEvent;
	}
}
