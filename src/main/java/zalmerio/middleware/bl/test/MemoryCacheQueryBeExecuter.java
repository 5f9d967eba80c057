/*
 * Runs a search query against the in-memory cache of search results. This program keeps no such
 * cache, so no result can match; the answer is empty.
 */
package zalmerio.middleware.bl.test;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class MemoryCacheQueryBeExecuter extends BEExecuter
{
	private String searchQuery;

	public void setSearchQuery(String searchQuery)
	{
		this.searchQuery = searchQuery;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		log.info("Memory cache query " + searchQuery + ": the node keeps no search results cache");
		return null;
	}
}
