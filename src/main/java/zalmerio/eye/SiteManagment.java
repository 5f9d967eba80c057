/*
 * Registry of the node's managers, created once at start.
 */
package zalmerio.eye;

import org.apache.log4j.Logger;

public class SiteManagment
{
	private static final Logger log = Logger.getLogger(SiteManagment.class);

	private static SiteManagment instance;

	public static synchronized SiteManagment getInstance()
	{
		if (instance == null)
		{
			instance = new SiteManagment();
		}
		return instance;
	}

	private static final zalmerio.eye.SiteAdministrator adminInstance = new zalmerio.eye.SiteAdministrator();

	private final zalmerio.eye.meta.MetaDataManager metaDataMgr = new zalmerio.eye.meta.MetaDataManager();

	private final zalmerio.eye.cloud.CloudMgr cloudMgr = new zalmerio.eye.cloud.CloudMgr();

	private final zalmerio.eye.admin.wizards.common.WizardManager wizardManager = new zalmerio.eye.admin.wizards.common.WizardManager();

	private final java.util.List<SiteManagementModule> modules = new java.util.ArrayList<SiteManagementModule>();

	/**
	 * Creates the modules named (comma separated classes) by the setting site.modules, inits them
	 * and runs their maintenance every site.maintenanceInterval ms (default one hour).
	 */
	public synchronized void startModules()
	{
		zalmerio.config.PropertyManager properties = zalmerio.config.Configuration.getInstance().getPropertiesManager();
		for (String className : properties.getProperty("site.modules", "").split(","))
		{
			if (className.trim().isEmpty())
				continue;
			Object module = zalmerio.eye.util.Configurator.createInstance(className);
			if (module instanceof SiteManagementModule)
			{
				((SiteManagementModule) module).init();
				modules.add((SiteManagementModule) module);
			}
			else
			{
				log.error("Not a site management module: " + className);
			}
		}
		long interval = properties.getPropertyAsLong("site.maintenanceInterval", 3600000L);
		java.util.concurrent.ScheduledExecutorService executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "site-maintenance");
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(this::maintenance, interval, interval, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Runs the maintenance of each module. */
	public void maintenance()
	{
		java.util.List<SiteManagementModule> list;
		synchronized (this)
		{
			list = new java.util.ArrayList<SiteManagementModule>(modules);
		}
		for (SiteManagementModule module : list)
		{
			try
			{
				module.maintenance();
			}
			catch (Throwable e)
			{
				log.error("Maintenance of " + module.getName() + " failed", e);
			}
		}
	}

	private final zalmerio.eye.ZalmerioManagment zalmerioManagment = new zalmerio.eye.ZalmerioManagment();

	public zalmerio.eye.ZalmerioManagment getZalmerioManagment()
	{
		return zalmerioManagment;
	}

	/** Administration of this node (its server settings, such as the HTTP port it listens on). */
	public static zalmerio.eye.SiteAdministrator getAdminInstance()
	{
		return adminInstance;
	}

	/** Lookup of the remote nodes this node knows. */
	public zalmerio.eye.cloud.CloudMgr getCloudMgr()
	{
		return cloudMgr;
	}

	/** The node's wizards (the same for every user). */
	public zalmerio.eye.admin.wizards.common.WizardManager getWizardManager(zalmerio.eye.site.UserContext userContext)
	{
		return wizardManager;
	}

	/** Metadata (owner, permissions) of the node's objects. */
	public zalmerio.eye.meta.MetaDataManager getMetaDataMgr()
	{
		return metaDataMgr;
	}

	/** The logs tree entry of a log (null for an unknown id). */
	public zalmerio.eye.ModuleMember getModuleMember(String id) throws java.io.IOException
	{
		return zalmerio.eye.LogsManager.getInstance().getModuleMember(id);
	}

	/** The browsing manager of a log (null for an unknown id); the flags choose how its data source is loaded. */
	public zalmerio.eye.LogBrowsingManager getLogBrowserManager(String id, boolean loadDataSource)
	{
		return zalmerio.eye.LogsManager.getInstance().getLogBrowserManager(id);
	}

	/** The browsing manager of a log opened as the request asks (null for an unknown id). */
	public zalmerio.eye.LogBrowsingManager getLogBrowserManager(String id, zalmerio.eye.LbmRequest request)
	{
		return zalmerio.eye.LogsManager.getInstance().getLogBrowserManager(id, request);
	}

	public zalmerio.eye.LogBrowsingManager getLogBrowserManager(String id, boolean loadDataSource, boolean updateDataSource)
	{
		return getLogBrowserManager(id, loadDataSource);
	}

	public zalmerio.eye.LogBrowsingManager getLogBrowserManager(String id, boolean loadDataSource, boolean updateDataSource, boolean allowMerged)
	{
		return getLogBrowserManager(id, loadDataSource);
	}
}
