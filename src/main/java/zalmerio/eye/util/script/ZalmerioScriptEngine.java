/*
 * Holds the common script that every script engine of the program evaluates first (helpers such
 * as stringToJSON), read from conf/scripts/common.js of the home folder at first use and again
 * on reload.
 */
package zalmerio.eye.util.script;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class ZalmerioScriptEngine
{
	private static final Logger log = Logger.getLogger(ZalmerioScriptEngine.class);

	public static final String COMMON_SCRIPT_FILE = "conf/scripts/common.js";

	private static ZalmerioScriptEngine instance;

	private volatile String commonScript = "";

	public static synchronized ZalmerioScriptEngine getInstance()
	{
		if (instance == null)
		{
			instance = new ZalmerioScriptEngine();
			instance.reload();
		}
		return instance;
	}

	public String getCommonScript()
	{
		return commonScript;
	}

	/**
	 * Reads the common script file again; a missing or unreadable file leaves no common script.
	 */
	public void reload()
	{
		File file = new File(Configuration.ZALMERIO_ROOT_PATH + COMMON_SCRIPT_FILE);
		try
		{
			commonScript = Files.readString(file.toPath());
			log.info("Loaded the common script " + file);
		}
		catch (Exception e)
		{
			log.error("Could not read the common script " + file, e);
			commonScript = "";
		}
	}
}
