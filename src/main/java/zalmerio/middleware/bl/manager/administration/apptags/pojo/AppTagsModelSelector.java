/*
 * Selects the objects of one type that carry an app tag. The node keeps no app tag memberships in
 * this build, so no object is selected.
 */
package zalmerio.middleware.bl.manager.administration.apptags.pojo;

import java.util.HashSet;
import java.util.Set;

import zalmerio.middleware.bl.commons.data.DataModelSelector;

public class AppTagsModelSelector implements DataModelSelector
{
	private final String appTagId;
	private final String objectType;

	public AppTagsModelSelector(String appTagId, String objectType)
	{
		this.appTagId = appTagId;
		this.objectType = objectType;
	}

	@Override
	public Set<String> getSelectedIds()
	{
		return new HashSet<String>();
	}
}
