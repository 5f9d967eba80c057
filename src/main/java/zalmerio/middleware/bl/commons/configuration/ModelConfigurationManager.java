/*
 * The UI configuration of the models, read from conf/resources/ under the home folder: the UI
 * mappings (configuration/uiMappings.json: a JSON object of prefix+key to value, e.g.
 * "account_ENABLED") and any other configuration file of that folder.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class ModelConfigurationManager
{
	private static final Logger log = Logger.getLogger(ModelConfigurationManager.class);

	public static final String RESOURCES_DIR = "conf/resources/";
	public static final String UI_MAPPINGS_FILE = "configuration/uiMappings.json";

	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private static ModelConfigurationManager instance;

	private String mappingsRoot;
	private Map<String, Object> uiMappings;

	public static synchronized ModelConfigurationManager getInstance()
	{
		if (instance == null)
		{
			instance = new ModelConfigurationManager();
		}
		return instance;
	}

	public static ObjectMapper getMapper()
	{
		return mapper;
	}

	/**
	 * The file of a path relative to conf/resources/ of the home folder.
	 */
	public File getResourceFile(String relPath)
	{
		return new File(Configuration.ZALMERIO_ROOT_PATH + RESOURCES_DIR + relPath);
	}

	/**
	 * Reads the JSON file of a path relative to conf/resources/; a missing file is a missing
	 * resource.
	 */
	public <T> T loadResource(String relPath, Class<T> clazz) throws Exception
	{
		File file = getResourceFile(relPath);
		if (!file.isFile())
		{
			throw new MiddlewareMissingResourceException("Resource " + relPath + " was not found");
		}
		return mapper.readValue(file, clazz);
	}

	/**
	 * The UI value of prefix+key, or null when none is mapped; the mappings are read again when the
	 * home folder changes.
	 */
	public synchronized String getUIMappingValue(String prefix, String key)
	{
		if (uiMappings == null || !Configuration.ZALMERIO_ROOT_PATH.equals(mappingsRoot))
		{
			mappingsRoot = Configuration.ZALMERIO_ROOT_PATH;
			uiMappings = Collections.emptyMap();
			try
			{
				if (getResourceFile(UI_MAPPINGS_FILE).isFile())
				{
					uiMappings = loadResource(UI_MAPPINGS_FILE, Map.class);
				}
			}
			catch (Exception e)
			{
				log.error("Failed to read the UI mappings " + UI_MAPPINGS_FILE, e);
			}
		}
		Object value = uiMappings.get(prefix + key);
		return value == null ? null : value.toString();
	}
}
