/*
 * The events of a search result as a model that can be walked forward and backward, per source
 * (log) or over all of them. It keeps the search's data result and the resources manager that the
 * search shares with the models made from it.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;
import java.util.Set;

import zalmerio.eye.search.common.SearchDataResult;

public abstract class SearchResultDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	protected SearchDataResult dataResult;
	protected transient Object resourcesManager;

	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public Object getResourcesManager() {
		return resourcesManager;
	}

	public void setResourcesManager(Object resourcesManager) {
		this.resourcesManager = resourcesManager;
	}

	public abstract String[] getSources();

	public abstract boolean isSourcesSeperateSupported();

	public abstract SearchResultDataModel createModelBySource(String source);

	public abstract SearchResultDataModel createModelBySources(Set<String> sources);

	public abstract void cancel();

	public abstract void close();

	public abstract void dispose();

	public abstract long eventsCount();

	public abstract SearchDataModelMeta getMetaData();

	public abstract SearchDataModelRef getRef();

	public abstract String getType();

	public abstract void goEnd();

	public abstract void goStart();

	public abstract boolean goToRef(SearchDataModelRef ref);

	public abstract SearchDataModelOperationResponse next(SearchDataModelOperationRequest request);

	public abstract SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request);
}
