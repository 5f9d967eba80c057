/*
 * JSON body naming the ids a view shows as selected: {"ids":[{"id":"..."}]}.
 */
package zalmerio.middleware.bl.commons;

import java.util.List;

public class SelectedIdsWrapper
{
	private List<IdItem> ids;

	public List<IdItem> getIds()
	{
		return ids;
	}

	public void setIds(List<IdItem> ids)
	{
		this.ids = ids;
	}

	public static class IdItem
	{
		private String id;

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}
	}
}
