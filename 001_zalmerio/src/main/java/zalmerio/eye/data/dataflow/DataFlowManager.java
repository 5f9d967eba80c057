/*
 * The node's data flows (setting dataflow.enabled, default false): whether forwarded data passes
 * through data flows, and the components they are made of.
 */
package zalmerio.eye.data.dataflow;

import org.json.simple.JSONObject;

import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import zalmerio.config.Configuration;

public class DataFlowManager {
	private static DataFlowManager instance;

	public static synchronized DataFlowManager getInstance() {
		if (instance == null) {
			instance = new DataFlowManager();
		}
		return instance;
	}

	public static boolean isEnabled() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.enabled", false);
	}

	/**
	 * The component {"component": configuration} describes; null when no component of its name is
	 * known (none is registered yet).
	 */
	public DataFlowTreeComponent createDataFlowTreeComponent(JSONObject json) {
		return null;
	}
}
