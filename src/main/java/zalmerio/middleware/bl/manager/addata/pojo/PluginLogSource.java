/*
 * A data-source plugin offered when adding data (type "plugin"), with its plugin key.
 */
package zalmerio.middleware.bl.manager.addata.pojo;

import lombok.Getter;

import zalmerio.eye.plugin.PluginKey;

@Getter
public class PluginLogSource extends LogSource
{
	private final PluginKey pluginKey;

	public PluginLogSource(PluginKey pluginKey)
	{
		this.pluginKey = pluginKey;
		setType("plugin");
	}
}
