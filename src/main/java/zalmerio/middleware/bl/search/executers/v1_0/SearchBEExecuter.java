/*
 * Base of the executers of a running search: the search's context is kept in the user's session
 * (attribute SEARCH_CONTEXT_ATTRIBUTE + search id) and is the handler of its model while
 * executeSearchProcess runs.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import zalmerio.eye.search.SearchContext;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public abstract class SearchBEExecuter extends BEExecuter
{
	public static final String SEARCH_CONTEXT_ATTRIBUTE = "zalmerio.searchContext.";

	protected final HttpServletRequest httpRequest;
	protected final SearchConfigWrapper config;
	protected SearchContext handler;

	public SearchBEExecuter(HttpServletRequest request, SearchConfigWrapper config)
	{
		this.httpRequest = request;
		this.config = config;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		handler = getSearchContext();
		return executeSearchProcess();
	}

	protected abstract Object executeSearchProcess() throws Exception;

	/** The context of the search, or null when the session holds none of its id. */
	protected SearchContext getSearchContext()
	{
		HttpSession session = httpRequest == null || config == null ? null : httpRequest.getSession(false);
		return session == null ? null : (SearchContext) session.getAttribute(SEARCH_CONTEXT_ATTRIBUTE + config.getSearchId());
	}
}
