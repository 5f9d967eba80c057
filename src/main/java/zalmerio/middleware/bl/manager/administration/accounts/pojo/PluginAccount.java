/*
 * A plugin account of the REST API (type "plugin"): the plugin key and the plugin's user data.
 * Its plugin type, unless given, is the type of the plugin subpart that the key names (an
 * account saved through the plugin's form gives only the key). Read as a PluginAccount, a body
 * without "type" is one too.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.Getter;
import lombok.Setter;
import org.json.simple.JSONObject;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true, defaultImpl = PluginAccount.class)
@JsonTypeName("plugin")
@Getter
@Setter
public class PluginAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected PluginKey pluginKey;
	protected JSONObject userData;
	protected PluginSubtypes pluginType;

	public PluginSubtypes getPluginType()
	{
		if (pluginType == null && pluginKey != null)
		{
			PluginSubpartMetadata subpart = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey);
			return subpart == null ? null : subpart.getType();
		}
		return pluginType;
	}
}
