/*
 * The program's start: sets the root folder, loads the properties, creates the node's singletons,
 * starts the collection of the logs into the store and serves, in embedded Jetty, the context
 * /logeye with the REST resources at /logeye/api/*; then starts the first-time actions and the
 * task scheduler.
 */
package zalmerio.eye.site.startup;

import org.apache.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import zalmerio.config.Configuration;
import zalmerio.eye.LogsManager;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.api.TaskExecuteConsumerHandler;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryConsumerHandler;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.upgrade.UpgradeActions;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.api.AccountGetListConsumerHandler;
import zalmerio.eye.messaging.consumers.admin.accounts.AddPluginAccountConsumerHandler;
import zalmerio.eye.messaging.consumers.admin.tasks.ExecuteTaskConsumerHandler;
import zalmerio.eye.messaging.consumers.browse.FileListRequestMessageConsumer;
import zalmerio.eye.messaging.consumers.common.CreateAppConnectionMessageConsumerHandler;
import zalmerio.eye.messaging.consumers.search.RemoteLogIsIndexedConsumerHandler;
import zalmerio.eye.messaging.consumers.search.RemoteLogSearchConsumerHandler;
import zalmerio.eye.messaging.server.ZalmeRioMessageManager;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.site.FirstTimeActionsManager;
import zalmerio.eye.site.servlets.MessageServlet;
import zalmerio.eye.site.servlets.RelayServlet;
import zalmerio.flux.middleware.rest.resources.administration.FluxAccountsResource;
import zalmerio.flux.middleware.rest.resources.administration.FluxAdminResource;
import zalmerio.middleware.rest.resources.administration.AccountResource;
import zalmerio.middleware.rest.resources.administration.FilesBrowseResource;
import zalmerio.middleware.rest.resources.administration.adddata.DataFilesBrowseResource;
import zalmerio.middleware.rest.resources.administration.TasksResource;
import zalmerio.middleware.rest.resources.filters.SecuredRequestFilter;
import zalmerio.middleware.rest.resources.test.DebugResource;

/**
 * Holds the embedded Jetty server; start must run first, because getPort and stop read the server
 * field, which is null until start builds it.
 */
public class ZalmeRioServer
{
	private static final Logger log = Logger.getLogger(ZalmeRioServer.class);

	public static final String CONTEXT = "/logeye";
	public static final String PORT_PROPERTY = "server.httpPort";
	/**
	 * Used when server.httpPort is not set in the properties; for example, with no such property
	 * the server listens on 30303.
	 */
	public static final int DEFAULT_PORT = 30303;

	private Server server;

	/**
	 * Blocks on join after start returns, so the process stays alive until the server stops.
	 */
	public static void main(String[] args) throws Exception
	{
		ZalmeRioServer zalmeRioServer = new ZalmeRioServer();
		zalmeRioServer.start();
		zalmeRioServer.server.join();
	}

	/**
	 * Loads the configuration, creates the node's singletons and starts serving; returns once the
	 * server listens.
	 */
	public void start() throws Exception
	{
		// The root path comes from the system property when it is given, otherwise from the
		// current value. It is set before any singleton is created, so everything built afterwards
		// sees the chosen root; for instance, SystemMessagesConfig prefixes its templates file
		// with it.
		Configuration.ZALMERIO_ROOT_PATH = Configuration.toRootPath(System.getProperty(Configuration.ROOT_PATH_PROPERTY, Configuration.ZALMERIO_ROOT_PATH));
		Configuration configuration = Configuration.getInstance();
		PluginManager.init();
		AddressBook.init();
		DataFlowManager.getInstance();
		ZalmeRioJobsManager.getInstance().start();
		ExtendedDataForwarderManager.getInstance();
		LogsManager.getInstance().loadLogs();
		new UpgradeActions().doUpgradeActions(true);
		// The store starts collecting only after the logs are loaded and the upgrade actions have
		// run, and while nothing listens on HTTP yet.
		ZalmerioDataStoreManager.getInstance().startCollection();
		// The port is read only now, after the singletons are up, and falls back to DEFAULT_PORT.
		int port = configuration.getPropertiesManager().getPropertyAsInt(PORT_PROPERTY, DEFAULT_PORT);

		// Each key is bound to a handler class. Some keys are literals and the rest are constants
		// shared with their senders, such as ProxyRemoteSearcher's search keys. All of them are
		// registered before the servlets exist and the server starts.
		ZalmeRioMessageManager messageManager = ZalmeRioMessageManager.getInstance();
		messageManager.registerHandler("createConnection", CreateAppConnectionMessageConsumerHandler.class);
		messageManager.registerHandler("addPluginAccount", AddPluginAccountConsumerHandler.class);
		messageManager.registerHandler("getAccountsList", AccountGetListConsumerHandler.class);
		messageManager.registerHandler("executeTask", ExecuteTaskConsumerHandler.class);
		messageManager.registerHandler("tasks", TaskExecuteConsumerHandler.class);
		messageManager.registerHandler(SyncLogsDirectoryConsumerHandler.HANDLER_KEY, SyncLogsDirectoryConsumerHandler.class);
		messageManager.registerHandler("fileListRequest", FileListRequestMessageConsumer.class);
		messageManager.registerHandler(ProxyRemoteSearcher.SEARCH_HANDLER_KEY, RemoteLogSearchConsumerHandler.class);
		messageManager.registerHandler(ProxyRemoteSearcher.IS_INDEXED_HANDLER_KEY, RemoteLogIsIndexedConsumerHandler.class);

		// Jersey creates the registered classes itself. JacksonFeature gives JSON bodies, and
		// SecuredRequestFilter is registered beside the resources so that it applies to their
		// requests.
		ResourceConfig resources = new ResourceConfig();
		resources.register(JacksonFeature.class);
		resources.register(SecuredRequestFilter.class);
		resources.register(AccountResource.class);
		resources.register(DebugResource.class);
		resources.register(FilesBrowseResource.class);
		resources.register(DataFilesBrowseResource.class);
		resources.register(TasksResource.class);
		resources.register(FluxAdminResource.class);
		resources.register(FluxAccountsResource.class);

		// SESSIONS turns on HTTP sessions for the servlets of this context.
		ServletContextHandler context = new ServletContextHandler(CONTEXT, ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new ServletContainer(resources)), "/api/*");
		context.addServlet(new ServletHolder(new MessageServlet()), "/message/*");
		context.addServlet(new ServletHolder(new RelayServlet()), "/relay/*");

		server = new Server();
		// A single connector is added, which is the one getPort reads as connector zero.
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
		// This must follow server.start, because getPort returns the port actually bound, and that
		// is known only once the connector is open.
		SiteManagment.getAdminInstance().getServerAdministrator().setHttpPort(getPort());
		// The first-time actions, the task scheduler and the site modules start only once the
		// server already listens.
		FirstTimeActionsManager.getInstance().init();
		XpoTaskManager.init();
		SiteManagment.getInstance().startModules();
		log.info("ZalmeRio server listens on port " + getPort() + ", context " + CONTEXT + ", root " + Configuration.ZALMERIO_ROOT_PATH);
	}

	public int getPort()
	{
		// Reads the first connector's bound local port, so it is meaningful only after start.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception
	{
		server.stop();
	}
}
