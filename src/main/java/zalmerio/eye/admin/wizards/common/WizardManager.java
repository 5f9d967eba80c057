/*
 * The node's wizards. The startup wizards, one JSON file each in conf/wizards/startup/ (a
 * WizardInfo), detect the applications whose logs are on this machine.
 */
package zalmerio.eye.admin.wizards.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.core.type.TypeReference;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.JSONUtil;

public class WizardManager {
	private static final Logger log = Logger.getLogger(WizardManager.class);
	public static final String STARTUP_WIZARDS_DIR = "conf/wizards/startup";

	/** The startup wizards, by file name; a file that can't be read is left out (logged). */
	public WizardInfo[] getStartupWizards(UserContext userContext) {
		File[] files = new File(Configuration.ZALMERIO_ROOT_PATH + STARTUP_WIZARDS_DIR).listFiles((dir, name) -> name.endsWith(".json"));
		List<WizardInfo> wizards = new ArrayList<WizardInfo>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				WizardInfo wizard = JSONUtil.readFromFile(new TypeReference<WizardInfo>() {}, file.getPath());
				if (wizard != null) {
					wizards.add(wizard);
				}
			}
		}
		log.debug("Startup wizards: " + wizards.size());
		return wizards.toArray(new WizardInfo[0]);
	}
}
