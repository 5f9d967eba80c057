/*
 * The plugins installed on this node. Each plugin is a folder under home/plugins/ holding
 * plugin.json (its metadata and subparts) and, in lib/, the jars of its code; plugin.json names
 * the class of each subpart, loaded from those jars or, when there are none, from the program's
 * class path. The manager finds plugin subparts by key, type or subpart id, merges an account's
 * settings over a subpart's defaults, encrypts and decrypts a subpart's secure fields in account
 * data, and creates subpart instances.
 */
package zalmerio.eye.plugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class PluginManager {
	private static final Logger log = Logger.getLogger(PluginManager.class);
	public static final String PLUGINS_DIR = "plugins/";
	public static final String METADATA_FILE = "plugin.json";
	public static final String LIB_DIR = "lib";

	private static PluginManager instance;

	private final Map<String, PluginMetadata> plugins = new LinkedHashMap<>();

	public static synchronized PluginManager getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	/**
	 * Loads the plugins installed in the current home folder; called at start.
	 */
	public static synchronized PluginManager init() {
		PluginManager pluginManager = new PluginManager();
		pluginManager.loadPlugins(new File(Configuration.ZALMERIO_ROOT_PATH + PLUGINS_DIR));
		instance = pluginManager;
		return instance;
	}

	protected void loadPlugins(File pluginsDir) {
		File[] dirs = pluginsDir.listFiles(File::isDirectory);
		if (dirs == null)
			return;
		Arrays.sort(dirs);
		for (File dir : dirs) {
			File metadataFile = new File(dir, METADATA_FILE);
			if (!metadataFile.isFile())
				continue;
			try {
				PluginMetadata metadata = JSONUtil.parseJSONFromString(PluginMetadata.class, Files.readString(metadataFile.toPath()));
				metadata.setPluginDir(dir);
				metadata.setClassLoader(createClassLoader(dir));
				for (PluginSubpartMetadata subpart : metadata.getSubparts()) {
					subpart.setPluginId(metadata.getId());
				}
				plugins.put(metadata.getId(), metadata);
				log.info("Loaded plugin " + metadata.getId() + " from " + dir);
			} catch (Exception e) {
				log.error("Failed to load the plugin in " + dir, e);
			}
		}
	}

	private ClassLoader createClassLoader(File dir) throws Exception {
		File[] jars = new File(dir, LIB_DIR).listFiles((d, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0)
			return PluginManager.class.getClassLoader();
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			urls[i] = jars[i].toURI().toURL();
		}
		return new URLClassLoader(urls, PluginManager.class.getClassLoader());
	}

	public List<PluginSubpartMetadata> getAllDataSourcesMetadatas() {
		return getAvailablePluginsByType(PluginSubtypes.DataSource);
	}

	public List<PluginSubpartMetadata> getAllDataForwardersMetadatas() {
		return getAvailablePluginsByType(PluginSubtypes.DataForwarder);
	}

	public List<PluginSubpartMetadata> getAllSendersMetadatas() {
		return getAvailablePluginsByType(PluginSubtypes.Sender);
	}

	/**
	 * The file of the subpart's form for the module (its formsMap path, in the plugin's folder);
	 * throws when the plugin has no such form.
	 */
	public String getPluginFormPath(com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType moduleType, PluginKey pluginKey) throws Exception {
		PluginSubpartMetadata subpart = getSubpartMetadataByKey(pluginKey);
		String form = subpart == null || subpart.getFormsMap() == null ? null : subpart.getFormsMap().get(moduleType);
		if (form == null)
			throw new IllegalArgumentException("Plugin " + pluginKey + " has no " + moduleType + " form");
		return new File(plugins.get(pluginKey.getPluginId()).getPluginDir(), form).getPath();
	}

	public List<PluginMetadata> getAllPluginsMetadata() {
		return new ArrayList<>(plugins.values());
	}

	/**
	 * The folder of the plugin's default configuration, or null for an unknown plugin.
	 */
	public String getDefaultConfFilePath(PluginKey pluginKey) {
		PluginMetadata metadata = pluginKey == null ? null : plugins.get(pluginKey.getPluginId());
		if (metadata == null)
			return null;
		return new File(metadata.getPluginDir(), metadata.getDefaultConfDir()).getPath();
	}

	public PluginSubpartMetadata getSubpartMetadataByKey(PluginKey pluginKey) {
		PluginMetadata metadata = pluginKey == null ? null : plugins.get(pluginKey.getPluginId());
		if (metadata != null) {
			for (PluginSubpartMetadata subpart : metadata.getSubparts()) {
				if (subpart.getId().equals(pluginKey.getSubpartId()))
					return subpart;
			}
		}
		return null;
	}

	public PluginSubpartMetadata getSubpartMetadataByKey(PluginKey pluginKey, PluginSubtypes type) {
		PluginSubpartMetadata subpart = getSubpartMetadataByKey(pluginKey);
		return subpart != null && subpart.getType() == type ? subpart : null;
	}

	public List<PluginSubpartMetadata> getAvailablePluginsByType(PluginSubtypes type) {
		List<PluginSubpartMetadata> result = new ArrayList<>();
		for (PluginMetadata metadata : plugins.values()) {
			for (PluginSubpartMetadata subpart : metadata.getSubparts()) {
				if (subpart.getType() == type)
					result.add(subpart);
			}
		}
		return result;
	}

	/**
	 * The plugins related to the key (e.g. others that stand for it). The plugins' metadata records
	 * no such relations, so the set is empty and callers use the key itself.
	 */
	public java.util.Set<PluginKey> getRelatedPlugins(PluginKey pluginKey) {
		return Collections.emptySet();
	}

	/**
	 * The key of the subpart with this id, or null when no installed plugin has it.
	 */
	public PluginKey getPluginKeyBySubTypeId(String subpartId) {
		for (PluginMetadata metadata : plugins.values()) {
			for (PluginSubpartMetadata subpart : metadata.getSubparts()) {
				if (subpart.getId().equals(subpartId))
					return new PluginKey(metadata.getId(), subpart.getId());
			}
		}
		return null;
	}

	public Collection<String> getAllSecureFields(PluginKey pluginKey) {
		PluginSubpartMetadata subpart = getSubpartMetadataByKey(pluginKey);
		if (subpart == null || subpart.getSecureFields() == null)
			return Collections.emptyList();
		return subpart.getSecureFields();
	}

	/**
	 * The configuration given over the defaults (the given ones, else the subpart's own), as JSON
	 * text.
	 */
	@SuppressWarnings("unchecked")
	public String mergeConfiguration(JSONObject configuration, PluginKey pluginKey, Map<String, Object> defaultConfiguration) {
		JSONObject merged = new JSONObject();
		if (defaultConfiguration == null) {
			PluginSubpartMetadata subpart = getSubpartMetadataByKey(pluginKey);
			defaultConfiguration = subpart == null ? null : subpart.getDefaultConfiguration();
		}
		if (defaultConfiguration != null)
			merged.putAll(defaultConfiguration);
		if (configuration != null)
			merged.putAll(configuration);
		return merged.toJSONString();
	}

	/**
	 * Encrypts, in place, the subpart's secure fields that the data holds as text.
	 */
	@SuppressWarnings("unchecked")
	public void encryptFields(PluginKey pluginKey, JSONObject userData) {
		for (String field : getAllSecureFields(pluginKey)) {
			Object value = userData.get(field);
			if (value instanceof String && !((String) value).isEmpty()) {
				try {
					userData.put(field, CryptoUtil.encryptToHex((String) value));
				} catch (Exception e) {
					log.error("Failed to encrypt field " + field + " of plugin " + pluginKey, e);
				}
			}
		}
	}

	/**
	 * Parses an account's user data and decrypts its secure fields; a value that doesn't decrypt
	 * is kept as it is. Missing or unreadable data gives an empty object.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject loadUserDataAndDecrypt(String userData, PluginKey pluginKey) {
		JSONObject result = new JSONObject();
		if (StringUtil.isEmpty(userData))
			return result;
		try {
			result = (JSONObject) new JSONParser().parse(userData);
		} catch (Exception e) {
			log.error("Failed to read the user data of plugin " + pluginKey, e);
			return result;
		}
		for (String field : getAllSecureFields(pluginKey)) {
			Object value = result.get(field);
			if (value instanceof String && !((String) value).isEmpty()) {
				try {
					result.put(field, CryptoUtil.decryptFromHex((String) value));
				} catch (Exception e) {
					log.debug("Field " + field + " of plugin " + pluginKey + " is not encrypted");
				}
			}
		}
		return result;
	}

	/**
	 * A new instance of the subpart's class, loaded by its plugin's class loader.
	 */
	public Object createSubpartInstance(PluginKey pluginKey) throws Exception {
		PluginSubpartMetadata subpart = getSubpartMetadataByKey(pluginKey);
		if (subpart == null)
			throw new IllegalArgumentException("No installed plugin has " + pluginKey);
		ClassLoader classLoader = plugins.get(pluginKey.getPluginId()).getClassLoader();
		return Class.forName(subpart.getClassName(), true, classLoader).getDeclaredConstructor().newInstance();
	}

	/**
	 * The sender subpart of the key, configured with the user data of the plugin account accountId
	 * (when there is one) under the given user data.
	 */
	@SuppressWarnings("unchecked")
	public ZalmerioSender createSenderInstance(String userData, PluginKey pluginKey, String accountId, com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType moduleType) throws Exception {
		if (getSubpartMetadataByKey(pluginKey, PluginSubtypes.Sender) == null)
			throw new IllegalArgumentException("No installed plugin has the sender " + pluginKey);
		JSONObject configuration = new JSONObject();
		zalmerio.eye.media.Account account = accountId == null ? null : zalmerio.eye.media.AddressBook.getInstance().getAccountById(accountId);
		if (account instanceof zalmerio.eye.media.plugins.PluginAccount && ((zalmerio.eye.media.plugins.PluginAccount) account).getUserData() != null)
			configuration.putAll(((zalmerio.eye.media.plugins.PluginAccount) account).getUserData());
		if (!StringUtil.isEmpty(userData))
			configuration.putAll((JSONObject) new JSONParser().parse(userData));
		ZalmerioSender sender = (ZalmerioSender) createSubpartInstance(pluginKey);
		sender.init(PluginManagerHelper.createConfigurationFile(pluginKey, configuration.toJSONString(),
				com.zalmerio.plugins.common.interfaces.configuration.ConfigurationFileType.JSON, moduleType));
		return sender;
	}
}
