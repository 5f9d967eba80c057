/*
 * Loads the stored settings that a general-settings form of the given type should show. Email,
 * SNMP, SiteMinder, WebSeal and LDAP each come from a fixed handler call. Any other type is looked
 * up as a plugin key and rejected if none exists. A Validator plugin gets its security settings
 * through SettingsHandler.loadSecurity, and any other plugin is treated as a system alert and
 * described by a PluginAlert built from its alert factory.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.plugins.SystemAlertPluginHandlerFactory;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SSOType;
import zalmerio.middleware.bl.manager.settings.mail.MailSettingsHandler;

public class SettingsGeneralGetDataFormBEExecuter extends BEExecuter {

	private String type;

	public SettingsGeneralGetDataFormBEExecuter(String type) {
		this.type = type;
	}

	@Override
	protected Object executeProcess() throws Exception {

		Object obj = null;
		// Each check calls equals on the constant, so a null type passes all the built-in branches
		// and reaches the plugin lookup.
		if (NotificationType.EMAIL.getType().equals(type)) {
			obj = new MailSettingsHandler().getMailConf();
		} else if (NotificationType.SNMP.getType().equals(type)) {
			obj = new SettingsHandler().getSNMPConf();
		} else if (SSOType.SITEMINDER.getType().equals(type)) {
			obj = new SettingsHandler().getSiteMinderConf();
		} else if (SSOType.WEBSEAL.getType().equals(type)) {
			obj = new SettingsHandler().getWebSealConf();
		} else if (SSOType.LDAP.getType().equals(type)) {
			obj = new SettingsHandler().getLdapConf();
		}
		else {
			// load plugin by alert type
			PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(type);
			if (pluginKey == null || PluginManager.getInstance().getSubpartMetadataByKey(pluginKey) == null) {
				// An unknown type fails with a message such as "foo is not a legal form type."
				throw new MiddlewareMissingArgumentException(String.format("%s is not a legal form type.", type));

			} else {
				PluginSubpartMetadata meta = PluginManager.getInstance().getSubpartMetadataByKey(pluginKey);
				// Only the Validator subtype goes to loadSecurity; every other plugin subtype is
				// treated as an alert.
				if (!meta.getType().equals(PluginSubtypes.Validator)) {

					// The alert factory is keyed by the plugin key's JSON string, and the cast
					// fails if a different factory kind is registered under it.
					SystemAlertPluginHandlerFactory alertFactory = (SystemAlertPluginHandlerFactory) SystemAlertsManager.getInstance()
							.getSystemAlertsHandlerFactory(pluginKey.toJsonString());
					PluginAlert alert = new PluginAlert();
					// When no factory is registered, an empty PluginAlert is returned rather than
					// an error.
					if (alertFactory != null) {
						alert.setPluginId(alertFactory.getId());
						alert.setName(alertFactory.getAlertName());
						alert.setDescription(alertFactory.getDesc());
						JSONParser parser = new JSONParser();
						// The stored user data must parse as a JSON object; a parse error or a
						// non-object value propagates out of executeProcess.
						alert.setUserData((JSONObject) parser.parse(alertFactory.getUserData()));
					}
					return alert;
				}
				return new SettingsHandler().loadSecurity(pluginKey);
			}
		}
		return obj;
	}
}
