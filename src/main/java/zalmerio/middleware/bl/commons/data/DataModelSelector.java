/*
 * Chooses which items of a view model are selected.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.Set;

public interface DataModelSelector
{
	Set<String> getSelectedIds();
}
