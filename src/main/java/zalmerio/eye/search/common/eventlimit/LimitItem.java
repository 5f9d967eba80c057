/*
 * One events limit a search can be run with: its display name and value (0: no limit).
 */
package zalmerio.eye.search.common.eventlimit;

public record LimitItem(String name, Long value) {
}
