/*
 * The variables an SNMP trap of an alert can carry, as listed in
 * conf/resources/administration/tasks/conf/snmpVariables.json.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;

public class GetSNMPVarsBEExecuter extends ListViewBEExecuter
{
	public static final String SNMP_VARIABLES_PATH = "administration/tasks/conf/snmpVariables.json";

	@Override
	protected List<Object> getListModel() throws Exception
	{
		return new ArrayList<Object>(Arrays.asList(loadFile(SNMP_VARIABLES_PATH, Object[].class, false)));
	}
}
