/*
 * List executer whose items come from up to three sources, joined in a fixed order: a single data
 * object, then a preset list, then items that a FileListAdapter reads from a path. It never writes
 * an audit message and reports at most one selected id.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.data.FileListAdapter;

public class SimpleListViewBEExecuter extends ListViewBEExecuter {

    protected Object data = null;
    protected List<Object> dataList = null;
    protected String selectedId = null;
    /**
     * This field is separate from the inherited actionGroup. getActionsGroup returns this one, and
     * only setActionsGroup sets it.
     */
    protected ActionGroup actionGroup;
    protected FileListAdapter adapter;
    protected String path;

    public SimpleListViewBEExecuter(){

    }

    public SimpleListViewBEExecuter(FileListAdapter adapter, String path){
        this.adapter = adapter;
        this.path = path;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected List<Object> getListModel() throws Exception {
        // For example, data A, dataList [B, C] and a file holding D give [A, B, C, D]; duplicates
        // are kept.
        List<Object> list = new ArrayList<>();
        if(getData() != null){
            list.add(getData());
        }
        if(getDataList() != null){
            list.addAll(getDataList());
        }
        // The adapter is called only when path is non-empty, so a non-empty path needs a non-null
        // adapter.
        if(StringUtil.isNotEmpty(path)){
            list.addAll(adapter.fetchItems(path));
        }
        return list;
    }

    @Override
    protected Set<String> getSelectedIds() throws Exception {
        // A null or empty selectedId gives null, not an empty set.
        if(selectedId != null && selectedId.length() > 0){
            Set<String> set = new HashSet<>();
            set.add(selectedId);
            return set;
        }
        return null;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public void setDataList(List<Object> dataList) {
        this.dataList = dataList;
    }

    @Override
    protected ActionGroup getActionsGroup(){
        return actionGroup;
    }

    public void setActionsGroup(ActionGroup actionGroup){
        this.actionGroup = actionGroup;
    }
}
