/*
 * Base for view executers. executeProcess builds a model, filters it and then turns it into a view
 * model. It checks the error state after each step and returns null as soon as an error is set.
 * Subclasses supply buildModel, while filter and updateView return the model unchanged here.
 * Selected ids come from an optional DataModelSelector.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.data.DataModelSelector;
import zalmerio.middleware.bl.commons.data.ViewAdapter;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;

public abstract class ViewBEExecuter extends BEExecuter {

    protected List<ModelFilter> filters;
    /**
     * Null by default, and getSelectedIds then returns null.
     */
    protected DataModelSelector dataModelSelector = null;
    protected ViewAdapter adapter;

    @Override
    protected Object executeProcess() throws Exception {
        Object model = buildModel();
        // An error raised while building stops the pipeline, even when a model was returned.
        if(isError()){
            return null;
        }
        // A null model skips filtering and view building and is returned as null.
        if(model != null){
            model = filter(model);
            if(isError()){
                return null;
            }
            if(model != null){
                model = buildViewModel(model);
            }
        }

        // Catches errors raised while the view model is built.
        if(isError()){
            return null;
        }

        return model;
    }

    protected abstract Object buildModel() throws Exception;

    @Override
    protected Set<String> getSelectedIds() throws Exception {
        if(dataModelSelector != null){
            return dataModelSelector.getSelectedIds();
        }
        return null;
    }

    /**
     * Returns the model unchanged; the filters list is not read here.
     */
    protected Object filter(Object model){
        return model;
    }

    protected Object updateView(Object model){
        return model;
    }

    public List<ModelFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<ModelFilter> filters) {
        this.filters = filters;
    }

    /**
     * Creates the list on first use, so filters stays null until a filter is added or a list is
     * set.
     */
    public void addFilter(ModelFilter filter){
        if(filters == null){
            filters = new ArrayList<>();
        }
        filters.add(filter);
    }

    public DataModelSelector getDataModelSelector() {
        return dataModelSelector;
    }

    public void setDataModelSelector(DataModelSelector dataModelSelector) {
        this.dataModelSelector = dataModelSelector;
    }

    public ViewAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ViewAdapter adapter) {
        this.adapter = adapter;
    }
}
