/*
 * The node's general settings (notifications, sign-on, plugin alerts and validators), by type:
 * kept in conf/general/settings.xml of the home folder, each as the JSON of its settings object
 * in a <Settings type="..."> element, rewritten on every save. Saved plugin alert settings also
 * give the system alerts the plugin's alert handler factory.
 */
package zalmerio.middleware.bl.manager.administration.settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.plugins.SystemAlertPluginHandlerFactory;
import zalmerio.eye.util.XMLUtil;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;
import zalmerio.middleware.bl.manager.administration.settings.pojo.Ldap;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SSOType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.Siteminder;
import zalmerio.middleware.bl.manager.administration.settings.pojo.WebSeal;

public class SettingsHandler
{
	private static final Logger log = Logger.getLogger(SettingsHandler.class);

	public static final String SETTINGS_FILE = "conf/general/settings.xml";
	/**
	 * Static, so every SettingsHandler instance (MailSettingsHandler makes a new one per call)
	 * shares it, and the read-modify-write of the single settings file in saveNotification never
	 * interleaves with another save or a load in this process.
	 */
	private static final Object lock = new Object();

	/**
	 * Holds the message of this instance's last failed save; a successful save leaves it as it
	 * was.
	 */
	private String errorResults;

	public SNMPAccount getSNMPConf()
	{
		return load(NotificationType.SNMP.getType(), SNMPAccount.class);
	}

	public Siteminder getSiteMinderConf()
	{
		return load(SSOType.SITEMINDER.getType(), Siteminder.class);
	}

	public WebSeal getWebSealConf()
	{
		return load(SSOType.WEBSEAL.getType(), WebSeal.class);
	}

	public Ldap getLdapConf()
	{
		return load(SSOType.LDAP.getType(), Ldap.class);
	}

	/** The saved settings of a validator plugin, or null. */
	public PluginAlert loadSecurity(PluginKey pluginKey)
	{
		// Plugin settings are keyed by the plugin key's JSON string, so a save meant to be read
		// here must pass that same string as its type.
		return load(pluginKey.toJsonString(), PluginAlert.class);
	}

	/** Saves the settings of the type; false, with getErrorResults telling why, when they can't be. */
	public boolean saveNotification(String type, Object settings)
	{
		// Nothing is written and the file is left untouched when either argument is missing.
		if (type == null || settings == null)
		{
			errorResults = "No settings of type " + type + " to save";
			return false;
		}
		try
		{
			synchronized (lock)
			{
				// The whole file is read and rewritten, so the other types' settings are kept. In
				// the LinkedHashMap a saved type keeps its place when replaced; a new type is
				// appended, e.g. saving "ldap" to a file holding email, snmp gives email, snmp,
				// ldap.
				Map<String, String> all = readAll();
				all.put(type, ModelConfigurationManager.getMapper().writeValueAsString(settings));
				Document doc = XMLUtil.buildXml();
				Element root = doc.createElement("GeneralSettings");
				doc.appendChild(root);
				for (Map.Entry<String, String> entry : all.entrySet())
				{
					// Each type's JSON goes in CDATA, so its quotes and angle brackets need no
					// escaping and readAll gets the text back as written.
					Element elem = XMLUtil.createCDataElementValue(doc, "Settings", entry.getValue());
					elem.setAttribute("type", entry.getKey());
					root.appendChild(elem);
				}
				File file = getFile();
				// Makes conf/general on the first save, when no settings file exists yet.
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), XMLUtil.getXml(root, true));
			}
			// Runs after the lock is released and the file is written; if registering throws, the
			// settings stay saved but the method still returns false.
			if (settings instanceof PluginAlert)
				registerPluginAlert(type, (PluginAlert) settings);
			return true;
		}
		catch (Exception e)
		{
			log.error("Failed to save the settings of type " + type, e);
			errorResults = "Failed to save the settings of type " + type + ": " + e.getMessage();
			return false;
		}
	}

	private void registerPluginAlert(String type, PluginAlert alert)
	{
		PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(type);
		PluginSubpartMetadata meta = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey);
		// Unknown plugins (no metadata) and validator plugins get no system alerts handler
		// factory; only other plugin subtypes are registered, under the key's JSON string.
		if (meta != null && meta.getType() != PluginSubtypes.Validator)
		{
			SystemAlertsManager.getInstance().setSystemAlertsHandlerFactory(pluginKey.toJsonString(),
					new SystemAlertPluginHandlerFactory(pluginKey.getPluginId(), alert.getName(), alert.getDescription(), alert.getUserData().toJSONString()));
		}
	}

	public String getErrorResults()
	{
		return errorResults;
	}

	/** The saved settings of the type, or null. */
	public <T> T load(String type, Class<T> clazz)
	{
		try
		{
			String json;
			synchronized (lock)
			{
				// Reading under the lock keeps a load from parsing a file that a save in this
				// process is rewriting.
				json = readAll().get(type);
			}
			// A missing type gives null; unreadable JSON or a failed file read is logged and also
			// gives null, so callers cannot tell these cases apart.
			return json == null ? null : ModelConfigurationManager.getMapper().readValue(json, clazz);
		}
		catch (Exception e)
		{
			log.error("Failed to read the settings of type " + type, e);
			return null;
		}
	}

	private Map<String, String> readAll()
	{
		Map<String, String> all = new LinkedHashMap<String, String>();
		File file = getFile();
		// Without a settings file the map is empty: every load returns null and the first save
		// writes only its own type.
		if (!file.isFile())
			return all;
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			// If two elements share a type attribute, the later one's data wins.
			for (Element elem : XMLUtil.getChildsElementsByTagName(XMLUtil.parseXML(in).getDocumentElement(), "Settings"))
				all.put(elem.getAttribute("type"), XMLUtil.getElementData(elem));
		}
		catch (Exception e)
		{
			// Wrapped unchecked; saveNotification turns it into false with an error message, load
			// into null.
			throw new IllegalStateException("Failed to read the settings " + file, e);
		}
		return all;
	}

	private File getFile()
	{
		return new File(Configuration.ZALMERIO_ROOT_PATH + SETTINGS_FILE);
	}
}
