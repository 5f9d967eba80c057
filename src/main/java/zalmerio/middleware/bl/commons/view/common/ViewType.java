/*
 * The kinds of views the UI shows models in.
 */
package zalmerio.middleware.bl.commons.view.common;

public enum ViewType
{
	Table, List, Multitable, Tree, TableTree, SlidingTree
}
