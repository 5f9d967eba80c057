/*
 * Static helpers that link plugins to their configuration. They build a configuration descriptor
 * from a plugin's default directory and merged content, and map account source types through a
 * JSON mapping file. They also resolve a plugin key from either a JSON key or a subtype id. All
 * plugin lookups go through the PluginManager singleton.
 */
package zalmerio.eye.plugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType;

import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;

public class PluginManagerHelper {
	
	public final static Logger log = Logger.getLogger(PluginManagerHelper.class);
	
	public final static String PLUGINS_CACHE_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ext/plugins/";
	public final static String PATH_TO_ACCOUNTS_MAPPING_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/accountsMapping.json";

	public static ConfigurationDetails createConfigurationFile(PluginKey pluginKey,
			String content,
			ConfigurationFileType configurationFileType,
			ZalmeRioModuleType zalmeRioModuleType) {
		String defaultConf = PluginManager.getInstance().getDefaultConfFilePath(pluginKey);
		ConfigurationDetails configurationFile = new ConfigurationDetails(configurationFileType);
		configurationFile.setConfigurationDir(defaultConf);
		// The cache path is the plugins cache directory plus pluginId/subpartId/cache/. For
		// example, plugin "p" with subpart "s" gives conf/ext/plugins/p/s/cache/ under the root
		// path.
		configurationFile.setCachePath(PLUGINS_CACHE_DIR_PATH + createFolderNameFromPluginKey(pluginKey) + "/cache/");
		configurationFile.setZalmeRioModuleType(zalmeRioModuleType);
		// Null or empty content becomes an empty JSON object, so the parse below still succeeds
		// and the merge receives an empty object.
		if (content == null || content.length() == 0) {
			content = "{}";
		}
		try {
			content = PluginManager.getInstance().mergeConfiguration((JSONObject) new JSONParser().parse(content), pluginKey, null);
		} catch (ParseException e) {
			log.error("Could not merge " +  pluginKey.getSubpartId() + " default configuration", e);
		}
		configurationFile.setContent(content);
		return configurationFile;
	}
	
	private static String createFolderNameFromPluginKey(PluginKey pluginKey) {
		return pluginKey.getPluginId() + "/" + pluginKey.getSubpartId();
	}
	
	public static String convertAccountTypeToPluginKey(String sourceType) {
		Map<String,Object> stringObjectMap = JSONUtil.readFromFile(new TypeReference<Map<String,Object>>(){}, PATH_TO_ACCOUNTS_MAPPING_FILE) ;
		// The mapping file is read on every call. A case-insensitive key match returns its value
		// as a JSON string; otherwise the source type comes back unchanged.
		return 	stringObjectMap.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(sourceType))
						.map(entry -> JSONUtil.stringify(entry.getValue())).findFirst().orElse(sourceType);
	}

	public static PluginKey getPluginKeyByType(String key) {
		PluginKey result = PluginKey.createKeyFromJsonString(key);
		if (result == null) {
			result = PluginManager.getInstance().getPluginKeyBySubTypeId(key);
		}
		return result;
	}

}
