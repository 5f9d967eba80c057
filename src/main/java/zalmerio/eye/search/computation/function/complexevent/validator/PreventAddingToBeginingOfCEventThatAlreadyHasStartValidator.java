/*
 * Decides whether a routine event may join a complex event, rejecting two cases and otherwise
 * deferring to the default canAddEvent of ComplexEventValidator.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

/**
 * Validator that disallow adding before complex event start time if the event already have a start
 * 
 * 
 */
public class PreventAddingToBeginingOfCEventThatAlreadyHasStartValidator implements ComplexEventValidator {

	@Override
	public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
		// Rejects an event earlier than the complex start when a start event is already present.
		// Example: start 1000, event 900, start event already set, result false.
		if (event.getTime() < complexEvent.getStartTime() && complexEvent.isHasStartEvent()) {
			// append to beging of cnomplex event but complex event already has
			// start event
			return false;
		}
		// A positive end time means the complex event has an end, so this only checks
		// start-flagged events at or after that end.
		if (complexEvent.getEndTime() > 0 && event.getTime() >= complexEvent.getEndTime()) {
			ComplexRoutineMetaInfo metaInfo = event.getMetaInfo();
			if (metaInfo != null) {
				if (metaInfo.isStartEvent()) {
					// Such an event is rejected unless the same-time rule is on, its time equals
					// the end time exactly and no start event exists yet. Example: end 5000, event
					// 5000, rule on, no start event: falls through to the default check.
					if (!StartQueryValidator.SAME_TIME_EVENTS_START_RULE_NOT_OPEN_NEW || event.getTime() > complexEvent.getEndTime()
							|| complexEvent.isHasStartEvent()) {
						return false;
					}
				}
			}
		}
		return ComplexEventValidator.super.canAddEvent(complexEvent, event);
	}

}
