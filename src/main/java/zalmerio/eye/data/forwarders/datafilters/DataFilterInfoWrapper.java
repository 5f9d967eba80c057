/*
 * A data filter of a forwarder output: its type and JSON configuration.
 */
package zalmerio.eye.data.forwarders.datafilters;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class DataFilterInfoWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String type;
	protected JSONObject configuration;

	public DataFilterInfoWrapper(String type, JSONObject configuration) {
		this.type = type;
		this.configuration = configuration;
	}

	public String getType() {
		return type;
	}

	public Object getConfigurationValue(String key) {
		return configuration.get(key);
	}
}
