/*
 * A plugin account of the REST API (type "plugin"): the plugin key and the plugin's user data.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;
import org.json.simple.JSONObject;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginSubtypes;

@Getter
@Setter
public class PluginAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected PluginKey pluginKey;
	protected JSONObject userData;
	protected PluginSubtypes pluginType;
}
