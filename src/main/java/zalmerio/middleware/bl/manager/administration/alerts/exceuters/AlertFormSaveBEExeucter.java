/*
 * Builds and saves an alert form of one type. The constructor resolves the form path and creates
 * the alerts handler. getResultObject supplies the default alert that the form is filled into, and
 * saveData turns the submitted form into an alert. When a transformer id is set, the raw form is
 * first converted through that data flow, and the converted form is saved with the current values;
 * otherwise the inherited save runs. saveResult hands the object back unchanged, so the alert is
 * persisted through the handler only when shouldSaveAlert is set.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.data.dataflow.util.transform.DataFlowConfigurationTransformer;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;

public class AlertFormSaveBEExeucter extends SaveFormBEExecuter {

    private static final String RELATIVE_FORM_PATH = "administration/tasks/";

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Save alert form, type:  " + type + "monitor: " + taskId, AuditActionType.CHANGE, AuditActionContext.MONITORS);
    }

    protected String type;
    protected AlertsHandler handler;
    protected String taskId;
    protected boolean shouldSaveAlert;

    private String transformerId;

    public AlertFormSaveBEExeucter(String type) {
        this.type = type;
        try {
            // If the path cannot be resolved, the error is logged and path keeps its inherited
            // value, so construction never throws for an unknown type.
            path = getFormPath(ZalmeRioModuleType.MONITOR_ALERT, RELATIVE_FORM_PATH, type);
        } catch (Exception e) {
            log.error("Could not get alert form path (type: " + type + ")", e);
        }
        handler = new AlertsHandler();
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        return obj;
    }

    @Override
    protected Object getResultObject() {
        if (null != type) {
            try {
                // A type recognized as a plugin yields an empty PluginAlert that carries the
                // plugin and subpart ids. Any other type gets the handler's default alert for that
                // type. A null type, or any exception, ends in null, and the exception is logged.
                PluginKey pluginKey = checkIsPluginType(type);
                if (pluginKey != null) {
                    PluginAlert alert = new PluginAlert();
                    alert.setPluginId(pluginKey.getPluginId());
                    alert.setSubpartId(pluginKey.getSubpartId());
                    return alert;
                } else {
                    return handler.getAlertByType(type);
                }
            } catch (Exception e) {
                log.error("Failed to create defaults task for type " + type, e);
            }
        }
        return null;
    }

    @Override
    protected Object saveData() throws Exception {
        Object result = null;
        if (StringUtil.isNotEmpty(transformerId)) {
            Object form = super.getForm();
            Object saveTasksConverter = DataFlowConfigurationTransformer.builder()
                    .dataFlowId(transformerId)
                    .input(form)
                    .build()
                    .transformData(Form.class);
            // When the transformer returns null, nothing is saved from the form and result stays
            // null.
            if (saveTasksConverter != null) {
                result = saveData((Form) saveTasksConverter, getValues());
            }
        } else {
            result = super.saveData();
        }

        if (shouldSaveAlert) {
            handler.saveAlert(getUserContext(), (Alert) result);
        }
        return result;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isShouldSaveAlert() {
        return shouldSaveAlert;
    }

    public void setShouldSaveAlert(boolean shouldSaveAlert) {
        this.shouldSaveAlert = shouldSaveAlert;
    }

    public void setTransformerId(String transformerId) {
        this.transformerId = transformerId;
    }
}
