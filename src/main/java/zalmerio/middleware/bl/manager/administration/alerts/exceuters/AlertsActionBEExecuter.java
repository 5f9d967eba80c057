/*
 * Returns the alert actions offered by the monitors handler as a one-element list, after passing
 * them through the actionGroupsTasksConverter data flow. The result is null when there is no
 * action group or when the conversion returns nothing.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.data.dataflow.util.transform.DataFlowConfigurationTransformer;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class AlertsActionBEExecuter extends BEExecuter {

    @Override
    protected Object executeProcess() throws Exception {
        MonitorsHandler handler = new MonitorsHandler();
        ActionGroup actionGroup = handler.getAlertsActions();
        // In enhanced security mode, actions whose type is listed in the monitors handler's
        // disabled task types are dropped. The non-empty check keeps a missing or empty action
        // array from being rebuilt.
        if (actionGroup != null && ArrayUtils.isNotEmpty(actionGroup.getActions()) && ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode()) {
            actionGroup.setActions(Arrays.stream(actionGroup.getActions()).filter(action -> !MonitorsHandler.DISABLED_TASK_TYPES.contains(action.getActionType())).toArray(Action[]::new));
        }
        if (actionGroup != null) {
            ActionGroup actionGroupsTasksConverter = DataFlowConfigurationTransformer.builder()
                    .dataFlowId("actionGroupsTasksConverter")
                    .input(actionGroup)
                    .build()
                    .transformData(ActionGroup.class);
            if (actionGroupsTasksConverter != null) {
                return new ArrayList<>(List.of(actionGroupsTasksConverter));
            }
        }
        return null;
    }

}
