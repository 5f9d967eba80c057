/*
 * The templates of an entry of the events-limit menu: one for a limit, one for no limit.
 */
package zalmerio.eye.search.common.eventlimit;

import com.fasterxml.jackson.databind.node.ObjectNode;

public record EventLimitationMenuItemDefaults(ObjectNode withLimit, ObjectNode noLimit) {
}
