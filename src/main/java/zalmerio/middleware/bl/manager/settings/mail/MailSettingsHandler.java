/*
 * The node's mail server settings, kept by SettingsHandler under the type "email".
 */
package zalmerio.middleware.bl.manager.settings.mail;

import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationType;
import zalmerio.middleware.bl.manager.settings.mail.pojo.MailSettings;

public class MailSettingsHandler
{
	/** The saved settings, or null when none are saved. */
	public MailSettings getMailConf()
	{
		return new SettingsHandler().load(NotificationType.EMAIL.getType(), MailSettings.class);
	}

	/** Whether a mail server (its host) is set. */
	public static boolean isSystemMailConfigured()
	{
		MailSettings settings = new MailSettingsHandler().getMailConf();
		return settings != null && settings.getHost() != null && !settings.getHost().isEmpty();
	}
}
