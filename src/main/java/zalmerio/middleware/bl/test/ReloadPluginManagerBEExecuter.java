/*
 * Loads the plugins installed in the home folder again; answers their ids.
 */
package zalmerio.middleware.bl.test;

import java.util.List;
import java.util.stream.Collectors;

import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginMetadata;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class ReloadPluginManagerBEExecuter extends BEExecuter
{
	@Override
	protected Object executeProcess() throws Exception
	{
		List<String> ids = PluginManager.init().getAllPluginsMetadata().stream().map(PluginMetadata::getId).collect(Collectors.toList());
		log.info("Plugins reloaded: " + ids);
		return ids;
	}
}
