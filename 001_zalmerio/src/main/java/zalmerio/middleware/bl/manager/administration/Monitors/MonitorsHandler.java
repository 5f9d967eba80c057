/*
 * The monitors (alerts) of the administration: the actions that create an alert of each type,
 * read from conf/resources/administration/tasks/alertsActions.json of the home folder (an
 * actionGroup), and the alert types turned off in enhanced security mode.
 */
package zalmerio.middleware.bl.manager.administration.Monitors;

import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;

public class MonitorsHandler {
	private static final Logger log = Logger.getLogger(MonitorsHandler.class);

	public static final String ALERTS_ACTIONS_FILE = "administration/tasks/alertsActions.json";

	/** Alert types that run commands on the node: not offered in enhanced security mode. */
	public static final Collection<String> DISABLED_TASK_TYPES = Set.of("script");

	/** The alert actions; null when the file is missing or can't be read. */
	public ActionGroup getAlertsActions() {
		try {
			return ModelConfigurationManager.getInstance().loadResource(ALERTS_ACTIONS_FILE, ActionGroup.class);
		} catch (Exception e) {
			log.error("Failed to read the alerts actions " + ALERTS_ACTIONS_FILE, e);
			return null;
		}
	}
}
