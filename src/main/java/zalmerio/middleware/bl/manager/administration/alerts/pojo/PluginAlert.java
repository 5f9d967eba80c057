/*
 * An alert that a plugin sends: the plugin and subpart ids, and the values of the plugin's form
 * as its user data.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import org.json.simple.JSONObject;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PluginAlert extends Alert
{
	private static final long serialVersionUID = 1L;

	private String pluginId;
	private String subpartId;
	private JSONObject userData = new JSONObject();

	@Override
	@JsonAnySetter
	@SuppressWarnings("unchecked")
	public void setProperty(String key, Object value)
	{
		userData.put(key, value);
	}
}
