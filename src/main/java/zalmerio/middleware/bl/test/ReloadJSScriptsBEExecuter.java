/*
 * Reads the JavaScript the node runs again: the common script and the data flows' files (whose
 * scripts are read again when a flow is next set up). Answers the ids of the flows.
 */
package zalmerio.middleware.bl.test;

import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class ReloadJSScriptsBEExecuter extends BEExecuter
{
	@Override
	protected Object executeProcess() throws Exception
	{
		ZalmerioScriptEngine.getInstance().reload();
		DataFlowManager.getInstance().reload();
		return DataFlowManager.getInstance().getDataFlowIds();
	}
}
