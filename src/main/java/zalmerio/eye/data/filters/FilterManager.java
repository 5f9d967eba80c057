/*
 * The filters of a log, handed to each filter that reads its XML configuration so that filters
 * holding other filters can build them.
 */
package zalmerio.eye.data.filters;

public class FilterManager {
}
