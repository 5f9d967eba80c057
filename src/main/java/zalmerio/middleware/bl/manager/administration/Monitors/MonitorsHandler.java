/*
 * The monitors' alert actions: the action group of the alert types a monitor can raise, as
 * configured in conf/resources/administration/tasks/conf/alertsActions.json. The alert types of
 * DISABLED_TASK_TYPES are left out in enhanced security mode.
 */
package zalmerio.middleware.bl.manager.administration.Monitors;

import java.util.Collection;
import java.util.List;

import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;

public class MonitorsHandler
{
	public static final String ALERTS_ACTIONS_PATH = "administration/tasks/conf/alertsActions.json";

	/** Alert types that run programs on the node. */
	public static final Collection<String> DISABLED_TASK_TYPES = List.of("script");

	/** The alert actions, or null when none are configured. */
	public ActionGroup getAlertsActions() throws Exception
	{
		if (!ModelConfigurationManager.getInstance().getResourceFile(ALERTS_ACTIONS_PATH).isFile())
			return null;
		return ModelConfigurationManager.getInstance().loadResource(ALERTS_ACTIONS_PATH, ActionGroup.class);
	}
}
