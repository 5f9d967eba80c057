/*
 * Builds the view of one view type for a model (a ListDataModel, a TreeDataModel or a plain list),
 * from the view configuration of a model name.
 */
package zalmerio.middleware.bl.commons.view;

import zalmerio.middleware.bl.commons.view.common.ViewType;

public interface ViewRepresentation
{
	ViewType getViewType();

	Object buildView(Object model) throws Exception;
}
