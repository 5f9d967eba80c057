/*
 * Base of the query validators: made for one query, and opening a new complex event only when no
 * complex event is open for the added event.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

public abstract class AbstractQueryValidator implements QueryValidator {

	protected TransactionQueryFilterWrapper filterWrapper;

	public AbstractQueryValidator(TransactionQueryFilterWrapper filterWrapper) {
		this.filterWrapper = filterWrapper;
	}

	@Override
	public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
		return complexEvent == null;
	}
}
