/*
 * Runs the predefined account upgrade once per known plugin, resolving the given relative path
 * inside each plugin's default configuration directory. The base upgrade runs only when that file
 * exists, and with no plugin metadata nothing is done.
 */
package zalmerio.eye.plugin;

import java.io.File;
import java.util.List;

import zalmerio.eye.media.PredefinedAccountActionUpgrade;

public class PluginPredefinedAccountActionUpgrade extends PredefinedAccountActionUpgrade {

    @Override
    public String name() {
        return "Plugin Predefined Upgrade Action";
    }

    @Override
    protected void updateAccounts(String path) {
        PluginManager mgr = PluginManager.getInstance();

        List<PluginMetadata> allPluginsMetadata = mgr.getAllPluginsMetadata();

        if (allPluginsMetadata != null) {
            for (PluginMetadata meta : allPluginsMetadata) {
                String defaultConfFilePath = mgr.getDefaultConfFilePath(meta.getPluginKey());

                File f = new File(defaultConfFilePath, path);

                if (f.exists()) {

                    super.updateAccounts(f.getPath());

                }

            }
        }
    }


}
