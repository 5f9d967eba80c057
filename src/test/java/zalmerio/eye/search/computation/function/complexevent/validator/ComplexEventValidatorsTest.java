/*
 * Checks two complex-event validators. Complex events are built as (start, end, has a start event)
 * and routine events as (time, is a start event).
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

class ComplexEventValidatorsTest {

	/**
	 * A routine event at the given time whose meta info marks it as a start event or not.
	 */
	private static SearchDataModelComplexRoutineEvent event(long time, boolean start) {
		return new SearchDataModelComplexRoutineEvent(time, new ComplexRoutineMetaInfo(start));
	}

	@Test
	void startEventOpensNewComplexEventExceptAtTheStartOfOneWithoutStart() {
		StartQueryValidator validator = new StartQueryValidator(new TransactionQueryFilterWrapper());
		// With no current complex event, any event opens one; the last assertion shows the same
		// for a non-start event.
		assertTrue(validator.shouldOpenUponAddition(null, event(2000, true)));
		// A start event opens a new complex event when the current one began earlier, or began at
		// the same time but already has its own start.
		assertTrue(validator.shouldOpenUponAddition(new SearchDataModelComplexEvent(1000, 0, false), event(2000, true)));
		assertTrue(validator.shouldOpenUponAddition(new SearchDataModelComplexEvent(2000, 0, true), event(2000, true)));
		// same time as the start of a complex event that has no start event: joins it
		assertFalse(validator.shouldOpenUponAddition(new SearchDataModelComplexEvent(2000, 0, false), event(2000, true)));
		// When a complex event exists, a non-start event does not open a new one.
		assertFalse(validator.shouldOpenUponAddition(new SearchDataModelComplexEvent(1000, 0, false), event(2000, false)));
		assertTrue(validator.shouldOpenUponAddition(null, event(2000, false)));
	}

	@Test
	void eventsBeforeAStartedComplexEventOrStartsAfterItsEndAreRefused() {
		ComplexEventValidator validator = new PreventAddingToBeginingOfCEventThatAlreadyHasStartValidator();
		// Examples for a complex event spanning 1000..5000. A non-start at 900 is refused when the
		// event already has a start, and accepted otherwise. A start at 3000 is accepted. A start
		// at 5001 is refused. A start at exactly 5000 is refused only when the event has a start.
		// A non-start at 6000 is accepted.
		assertFalse(validator.canAddEvent(new SearchDataModelComplexEvent(1000, 5000, true), event(900, false)));
		assertTrue(validator.canAddEvent(new SearchDataModelComplexEvent(1000, 5000, false), event(900, false)));
		assertTrue(validator.canAddEvent(new SearchDataModelComplexEvent(1000, 5000, true), event(3000, true)));
		assertFalse(validator.canAddEvent(new SearchDataModelComplexEvent(1000, 5000, false), event(5001, true)));
		assertFalse(validator.canAddEvent(new SearchDataModelComplexEvent(1000, 5000, true), event(5000, true)));
		assertTrue(validator.canAddEvent(new SearchDataModelComplexEvent(1000, 5000, false), event(5000, true)));
		assertTrue(validator.canAddEvent(new SearchDataModelComplexEvent(1000, 5000, true), event(6000, false)));
	}
}
