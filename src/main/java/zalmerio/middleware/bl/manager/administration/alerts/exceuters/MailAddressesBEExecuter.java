/*
 * The e-mail addresses the node's e-mail alerts send to (their "to" values, split at commas,
 * semicolons and spaces), each once, in order.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;

public class MailAddressesBEExecuter extends ListViewBEExecuter
{
	@Override
	protected List<Object> getListModel() throws Exception
	{
		Set<String> addresses = new LinkedHashSet<String>();
		for (Alert alert : new AlertsHandler().getAlerts())
		{
			Object to = alert.getProperties().get("to");
			if ("email".equals(alert.getType()) && to != null)
			{
				for (String address : to.toString().split("[,;\\s]+"))
					if (!address.isEmpty())
						addresses.add(address);
			}
		}
		return new ArrayList<Object>(addresses);
	}
}
