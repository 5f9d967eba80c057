/*
 * Chooses which form definition to load for an alert of a given type, runs the inherited form
 * process, and can then reshape the result through a named data-flow transformer. When the type is
 * email and no system mail is configured, the mail settings form is served instead of the alert
 * form, so the user configures mail first. The type must be set before executeProcess runs. init
 * must run first so that the nested data executer is initialized with the same request.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.data.dataflow.util.transform.DataFlowConfigurationTransformer;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.manager.settings.mail.MailSettingsHandler;

public class AlertFormBEExecuter extends FormBEExecuter {

    private static final String RELATIVE_PATH = "administration/tasks/";
    private static final String RELATIVE_PATH_CONF = RELATIVE_PATH + "conf/";
    private static final String SETTINGS_RELATIVE_PATH_CONF = "administration/settings/forms/";

    private String type;

    private String transformerId;

    @Override
    public Object executeProcess() throws Exception {
        if ("email".equals(type) && !MailSettingsHandler.isSystemMailConfigured()) {
            path = getFormPath(SETTINGS_RELATIVE_PATH_CONF, "email");
        } else {
            path = getFormPath(ZalmeRioModuleType.MONITOR_ALERT, RELATIVE_PATH, type);
        }
        Object result = super.executeProcess();
        // A transformer that returns null leaves the untransformed result in place, so an empty
        // conversion never hides the form.
        if (result != null && StringUtil.isNotEmpty(transformerId)) {
            Object saveTasksConverter = DataFlowConfigurationTransformer.builder()
                    .dataFlowId(transformerId)
                    .input(result)
                    .build()
                    .transformData();
            if (saveTasksConverter != null) {
                return saveTasksConverter;
            }

        }
        return result;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTransformerId() {
        return transformerId;
    }

    public void setTransformerId(String transformerId) {
        this.transformerId = transformerId;
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        // init subobject
        if (dataExecuter != null) {
            dataExecuter.init(request);
        }
    }
}
