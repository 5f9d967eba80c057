/*
 * Decides whether adding a routine event should open a new complex event. Events whose meta info
 * marks them as start events force an opening. The exception is when the same-time rule is on and
 * the event falls exactly on the start time of a complex event that has no start event yet. That
 * case, and all other events, are left to AbstractQueryValidator.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

/**
 * {@link QueryValidator} For complex start query, prevent opening new event on same time if there is already an open event on that time.
 * 
 * 
 */
public class StartQueryValidator extends AbstractQueryValidator {

	/**
	 * Read once at class load from configuration and defaults to true.
	 * PreventAddingToBeginingOfCEventThatAlreadyHasStartValidator reads this flag too.
	 */
	public static final boolean SAME_TIME_EVENTS_START_RULE_NOT_OPEN_NEW = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.trix.complex.openrule.sametime.samecomplex", true);

	/**
	 * CTOR
	 * 
	 * @param filterWrapper
	 */
	public StartQueryValidator(TransactionQueryFilterWrapper filterWrapper) {
		super(filterWrapper);
	}

	@Override
	public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
		if (event.getMetaInfo() != null) {
			boolean result = event.getMetaInfo().isStartEvent();
			if (result) {
				// Forces an opening unless every exception condition holds. Example: complex start
				// 2000 with no start event and a start event at 2000 with the rule on: super
				// decides instead.
				if (!SAME_TIME_EVENTS_START_RULE_NOT_OPEN_NEW || complexEvent == null || event.getTime() <= 0 || event.getTime() != complexEvent.getStartTime()
						|| complexEvent.isHasStartEvent()) {
					return true;
				}
			}
		}
		return super.shouldOpenUponAddition(complexEvent, event);
	}

}
