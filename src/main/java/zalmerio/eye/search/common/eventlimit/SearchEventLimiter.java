/*
 * Whether a search's events are limited.
 */
package zalmerio.eye.search.common.eventlimit;

public class SearchEventLimiter {

	/** A positive limit limits; null or 0 is no limit. */
	public static boolean shouldLimitEvents(Long limit) {
		return limit != null && limit > 0;
	}
}
