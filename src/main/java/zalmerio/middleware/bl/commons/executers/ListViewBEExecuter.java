/*
 * Base for list views. buildModel packs the subclass's list, the action group, the selected ids
 * and the role map into one ListDataModel. getModelByView passes that model through whole for
 * table, list, multitable, tree and table-tree views, and gives only the bare list for any other
 * view. After the base init, a selector string of the form type-id can install an app-tag
 * selector, but only when no selector is set yet and the subclass reports an object type.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagsModelSelector;

public abstract class ListViewBEExecuter extends ViewBEExecuter {

    /**
     * Expected as "type-id", for example "apptag-42"; initSelector parses it.
     */
    protected String selectorType = null;
    /**
     * Permission roles keyed by string, passed into the model as they are.
     */
    protected Map<String, PermissionRole[]> roles;

    /**
     * getActionsGroup returns this field; a subclass that overrides that getter may read a
     * different field instead.
     */
    protected ActionGroup actionGroup = null;

    @Override
    protected Object buildModel() throws Exception {
        ListDataModel listDataModel = new ListDataModel();
        listDataModel.setList(getListModel());
        listDataModel.setActionGroup(getActionsGroup());
        listDataModel.setSelectedIds(getSelectedIds());
        listDataModel.setRoles(getRoles());
        return listDataModel;
    }

    protected ActionGroup getActionsGroup(){
        return actionGroup;
    }

    public void setActionGroup(ActionGroup actionGroup) {
        this.actionGroup = actionGroup;
    }

    protected abstract List<Object> getListModel() throws Exception;

    @Override
    protected Object getModelByView(ViewType viewType, Object model) {
        if(model == null){
            return model;
        }

        // Only these view types receive the full ListDataModel. Any other view type gets just
        // getList(), without the actions, selection and roles.
        if(viewType == ViewType.Table || viewType == ViewType.List || viewType == ViewType.Multitable
                || viewType == ViewType.Tree|| viewType == ViewType.TableTree){
            return model;
        } else {
            ListDataModel listModel = (ListDataModel)model;
            return listModel.getList();
        }
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        // Runs after the base init. A dataModelSelector that is already set is kept and not
        // replaced.
        initSelector();
    }

    protected void initSelector(){
        String selectorType = this.getSelectorType();
        if(dataModelSelector == null && selectorType != null && selectorType.length() > 0){
            // Exactly two parts are required. "apptag-42" gives type apptag and id 42, while
            // "apptag-4-2" and "apptag" are ignored.
            String[] arr = selectorType.split("-");
            if(arr != null && arr.length == 2){
                String type = arr[0];
                String id = arr[1];

                initSelector(type, id);
            }
        }
    }

    protected void initSelector(String type, String id){
        String objectType = this.getObjectType();
        // The type is matched ignoring case. A selector is built only when a subclass overrides
        // getObjectType to return a non-empty value.
        if(type.equalsIgnoreCase("apptag") && objectType != null && objectType.length() > 0){
            dataModelSelector = new AppTagsModelSelector(id, objectType);
        }
    }

    /**
     * The default null turns off app-tag selection; subclasses override this to turn it on.
     */
    protected String getObjectType(){
        return null;
    }

    public String getSelectorType() {
        return selectorType;
    }

    public void setSelectorType(String selectorType) {
        this.selectorType = selectorType;
    }

    public Map<String, PermissionRole[]> getRoles() {
        return roles;
    }

    public void setRoles(Map<String, PermissionRole[]> roles) {
        this.roles = roles;
    }
}
