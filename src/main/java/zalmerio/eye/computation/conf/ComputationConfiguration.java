/*
 * Settings of the computations: whether hour and day results are merged (settings
 * computation.mergeHourResults and computation.mergeDayResults, default true).
 */
package zalmerio.eye.computation.conf;

import zalmerio.config.Configuration;

public class ComputationConfiguration {
	private static ComputationConfiguration instance;

	public static synchronized ComputationConfiguration getInstance() {
		if (instance == null) {
			instance = new ComputationConfiguration();
		}
		return instance;
	}

	public boolean isMergeHourResults() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("computation.mergeHourResults", true);
	}

	public boolean isMergeDayResults() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("computation.mergeDayResults", true);
	}
}
