/*
 * A filter that a view executer may hold for its model.
 */
package zalmerio.middleware.bl.commons.modelFilters;

public interface ModelFilter
{
}
