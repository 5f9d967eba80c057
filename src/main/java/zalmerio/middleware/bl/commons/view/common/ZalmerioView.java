/*
 * Marks an object that the UI renders as a view of its own (a table, a tree, a form).
 */
package zalmerio.middleware.bl.commons.view.common;

public interface ZalmerioView
{
}
