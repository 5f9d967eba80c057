/*
 * The templates of the node's messages, by key, in conf/general/systemMessages.properties; a
 * template names its values ${NAME}.
 */
package zalmerio.eye.system.messages;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;

public class SystemMessagesConfig {
	private static final Logger log = Logger.getLogger(SystemMessagesConfig.class);
	public static final String TEMPLATES_FILE = "conf/general/systemMessages.properties";

	protected final Properties templates = new Properties();

	public SystemMessagesConfig() {
		File file = new File(Configuration.ZALMERIO_ROOT_PATH + TEMPLATES_FILE);
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				templates.load(in);
			} catch (Exception e) {
				log.error("Failed to read the system messages " + file, e);
			}
		}
	}

	/**
	 * The message of the key, its template's ${names[i]} replaced by values[i]; a key without a
	 * template gives its key as text (logged).
	 */
	public SystemMessage getSystemMessage(String key, String[] names, String[] values, UserContext userContext) {
		String text = templates.getProperty(key);
		if (text == null) {
			log.warn("No system message template " + key);
			text = key;
		}
		for (int i = 0; names != null && i < names.length; i++) {
			text = text.replace("${" + names[i] + "}", values[i]);
		}
		return new SystemMessage(key, text);
	}
}
