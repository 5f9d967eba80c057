/*
 * The node's global settings: the root folder of the program (conf/, lib/, platform/ ...), the
 * properties manager over conf/general/zalmerio.properties overlaid by -D system properties, the
 * node's role and a shared thread pool for background work.
 */
package zalmerio.config;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class Configuration
{
	private static final Logger log = Logger.getLogger(Configuration.class);

	public static final String ROOT_PATH_PROPERTY = "zalmerio.root.path";
	public static final String PROPERTIES_FILE = "conf/general/zalmerio.properties";

	/**
	 * Root folder of the program, always ending in '/'. Taken from the system property
	 * zalmerio.root.path, else the folder home/ under the working directory.
	 */
	public static String ZALMERIO_ROOT_PATH = toRootPath(System.getProperty(ROOT_PATH_PROPERTY, "home/"));

	public static ExecutorService generalCacheThreadPool = Executors.newCachedThreadPool();

	private static Configuration instance;

	private final PropertyManager propertiesManager;

	private Configuration()
	{
		propertiesManager = new PropertyManager(new File(ZALMERIO_ROOT_PATH + PROPERTIES_FILE));
	}

	public static synchronized Configuration getInstance()
	{
		if (instance == null)
		{
			instance = new Configuration();
			log.info("Configuration loaded from " + ZALMERIO_ROOT_PATH);
		}
		return instance;
	}

	public static String toRootPath(String path)
	{
		String root = new File(path).getAbsolutePath().replace('\\', '/');
		return root.endsWith("/") ? root : root + "/";
	}

	public PropertyManager getPropertiesManager()
	{
		return propertiesManager;
	}

	public boolean isMaster()
	{
		return propertiesManager.getPropertyAsBoolean("node.isMaster", true);
	}

	/**
	 * Whether this node is one of several nodes sharing their logs' data (setting node.isCluster,
	 * default false).
	 */
	public boolean isCluster()
	{
		return propertiesManager.getPropertyAsBoolean("node.isCluster", false);
	}

	/**
	 * Whether jobs are handed to the nodes by their load (setting node.dynamicAllocation, default
	 * false).
	 */
	public boolean isDynamicAllocation()
	{
		return propertiesManager.getPropertyAsBoolean("node.dynamicAllocation", false);
	}

	/**
	 * Whether this node may act as a master, or (when includeProcessor) as a processor node
	 * (setting node.isProcessor, default false).
	 */
	public boolean isAllowedMasterOrProcessor(boolean includeProcessor)
	{
		return isMaster() || (includeProcessor && propertiesManager.getPropertyAsBoolean("node.isProcessor", false));
	}

	/**
	 * Whether the named node may run work as a master (or a processor): this node, by its
	 * setting node.name, when it may.
	 */
	public boolean isAllowedMasterOrProcessor(String nodeName, boolean includeProcessor)
	{
		return nodeName != null && nodeName.equals(propertiesManager.getProperty("node.name", "")) && isAllowedMasterOrProcessor(includeProcessor);
	}

	/** Whether this node runs as an agent (setting node.isAgent, default false). */
	public boolean isAgentMode()
	{
		return propertiesManager.getPropertyAsBoolean("node.isAgent", false);
	}
}
