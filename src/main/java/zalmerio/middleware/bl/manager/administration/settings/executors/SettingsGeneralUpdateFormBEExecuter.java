/*
 * Saves a general-settings form and returns the freshly loaded form afterwards. init takes the
 * form path for the type from the ACCOUNT module under FORM_RELATIVE_PATH and prepares a companion
 * SettingsGeneralGetFormBEExecuter for the same type and request. getResultObject supplies an
 * empty settings object that matches the type for the form to fill. saveResult hands that object
 * to SettingsHandler.saveNotification, audits a success and returns the companion's output. init
 * must therefore run before saveResult.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.Ldap;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SSOType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.Siteminder;
import zalmerio.middleware.bl.manager.administration.settings.pojo.WebSeal;
import zalmerio.middleware.bl.manager.settings.mail.pojo.MailSettings;

public class SettingsGeneralUpdateFormBEExecuter extends SaveFormBEExecuter {
	public static final String FORM_RELATIVE_PATH = "administration/settings/forms/";
	
	/**
	 * Created in init; saveResult relies on it, so it must not run before init.
	 */
	private SettingsGeneralGetFormBEExecuter formExecuter;
	private String type;
	
	public SettingsGeneralUpdateFormBEExecuter(String type) {
		
		setType(type);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public void init(BERequest request) throws Exception{
		
		super.init(request);
		
		// Set after super.init from the current type, so a type changed after init does not change
		// the path.
		path = getFormPath(ZalmeRioModuleType.ACCOUNT, FORM_RELATIVE_PATH, type);
		
		formExecuter = new SettingsGeneralGetFormBEExecuter(type);
		// The companion gets the same request so that after a save it can reload the form for the
		// same user.
		formExecuter.init(request);
	}
	
	@Override
	protected Object saveResult(Object obj) throws Exception {

		SettingsHandler handler = new SettingsHandler();
		boolean success = handler.saveNotification(type, obj);
		if (success) {
			String msg = String.format("edit general settings for %s", type);
			// Only a successful save is audited, e.g. type "x" gives the message "edit general
			// settings for x".
			AuditManager.getInstance().write(10, getUserContext(), "CHANGE", msg, "CONFIGURATION", msg);
			return formExecuter.execute();
		} else {
			// A failed save writes no audit entry and turns the handler's error results into the
			// exception.
			throw new MiddlewareException(handler.getErrorResults());
		}
	}

	@Override
	protected Object getResultObject() {

		if (NotificationType.EMAIL.getType().equals(type)) {
			return new MailSettings();
		} else if (NotificationType.SNMP.getType().equals(type)) {
			return new SNMPAccount();
		} else if (SSOType.SITEMINDER.getType().equals(type)) {
			return new Siteminder();
		} else if (SSOType.WEBSEAL.getType().equals(type)) {
			return new WebSeal();
		} else if (SSOType.LDAP.getType().equals(type)) {
			return new Ldap();
		}
		// load plugin by alert type
		PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(type);
		if (pluginKey != null) {
			return new PluginAlert();
		}
		return null;
	}
}
