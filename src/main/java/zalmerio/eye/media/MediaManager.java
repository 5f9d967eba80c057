/*
 * Finds the medium of an account: plugin accounts use PluginMedia; any other account uses the
 * class named by its mediaClass, if it names one.
 */
package zalmerio.eye.media;

import org.apache.log4j.Logger;

import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.plugins.PluginMedia;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;

public class MediaManager {
	private static final Logger log = Logger.getLogger(MediaManager.class);

	public static MediaManager newInstance() {
		return new MediaManager();
	}

	/**
	 * Returns null when the account has no medium.
	 */
	public Media getMediaByAccount(Account account) {
		if (account == null)
			return null;
		if (account instanceof PluginAccount)
			return new PluginMedia();
		if (StringUtil.isNotEmpty(account.getMediaClass())) {
			Object media = Configurator.createInstance(account.getMediaClass());
			if (media instanceof Media)
				return (Media) media;
			log.warn("Media class " + account.getMediaClass() + " of account " + account.getAccountName() + " is not a media");
		}
		return null;
	}
}
