/*
 * Covers first-time setup against one server started with developmentMode set. It checks a run
 * without a licence, moving a listener to a free port, loading and saving predefined listeners and
 * accounts from the home folder, and the startup wizard detecting local apps and writing their
 * configuration. The tests share the server, its address book and the single
 * FirstTimeActionsManager instance, so later tests see what earlier ones added. The Order(1) test
 * runs first because it expects no listener accounts and no systemLogs account, which a later test
 * adds.
 */
package zalmerio.eye.site;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.PredefinedAccountsLoader;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.sap.SapListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;
import zalmerio.eye.site.startup.StartupApplication;
import zalmerio.eye.site.startup.StartupViewHelper;
import zalmerio.eye.site.startup.StartupViewHelperStatus;
import zalmerio.eye.site.startup.ZalmeRioServer;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirstTimeActionsManagerTest
{
	static ZalmeRioServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// Set before the server starts so the start sees it; it is cleared again once all tests
		// are done.
		System.setProperty("developmentMode", "true");
		server = AccountsTestHome.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		System.clearProperty("developmentMode");
		server.stop();
	}

	@Test
	@Order(1)
	void withoutALicenceTheStartDoesNothingEvenInDevelopmentMode()
	{
		FirstTimeActionsManager manager = FirstTimeActionsManager.getInstance();
		manager.run(); // what the thread the start began runs
		// The conf folder is two levels above the listeners file; with no firstTimeActions.log
		// under its general folder, no action ran.
		File confDir = new File(FirstTimeActionsManager.LISTENERS_FILE).getParentFile().getParentFile();
		assertFalse(new File(confDir, "general/firstTimeActions.log").exists());
		assertTrue(AddressBook.getInstance().getAccountsByFilter(a -> a instanceof ListenerAccount, null).isEmpty());
		assertNull(AddressBook.getInstance().getAccountById("systemLogs"));
		assertFalse(manager.isRunning());
		// Empty statuses and null percent and current status mean the manager reports nothing
		// started.
		assertArrayEquals(new String[0], manager.getAllStatuses());
		assertNull(manager.getStatusPercent());
		assertNull(manager.getCurrentStatus());
	}

	@Test
	void aTakenPortMovesToTheNextFreeOneWithinTheAttempts() throws Exception
	{
		FirstTimeActionsManager manager = FirstTimeActionsManager.getInstance();
		manager.reinitInterval = 1;
		// A run of six ports free for both protocols, so base..base+5 can be taken on purpose
		// below.
		int base = freeRange(6);
		List<Closeable> taken = new ArrayList<>();
		try
		{
			taken.add(new ServerSocket(base));
			taken.add(new DatagramSocket(base + 1));
			// The check uses the protocol of the listener type. Base is held by TCP, so the TCP
			// syslog listener moves to base+1. Base+1 is held by UDP, so the UDP listener moves to
			// base+2, although TCP on base+1 is free.
			assertEquals(base + 1, manager.oobListenerPortCheck(base, "syslogTcpServer"));
			assertEquals(base + 2, manager.oobListenerPortCheck(base + 1, "syslogUdpServer"));
			for (int port = base + 1; port <= base + 5; port++)
				taken.add(new ServerSocket(port));
			// With base..base+5 all held by TCP, no free port is found within the attempts and 0
			// is returned; an HTTP listener starting at base+2 also gets 0.
			assertEquals(0, manager.oobListenerPortCheck(base, "syslogTcpServer"));
			assertEquals(0, manager.oobListenerPortCheck(base + 2, "httpListener"));
		}
		finally
		{
			// Every socket is closed even when an assertion fails, so the ports are released for
			// later runs.
			for (Closeable c : taken)
				c.close();
		}
	}

	@Test
	void predefinedListenersAndAccountsOfTheHomeFolderAreLoadedAndPersisted() throws Exception
	{
		// loadListeners returns an Optional that is empty for a missing file, as the last
		// assertion of this block shows.
		OobListenersAccounts listeners = ListenersManager.getInstance().loadListeners(FirstTimeActionsManager.LISTENERS_FILE).get();
		assertEquals(List.of("syslogUdpServer", "syslogTcpServer"), listeners.getSyslogListeners().stream().map(SyslogServerAccount::getType).toList());
		assertEquals(List.of(1514, 1468), listeners.getSyslogListeners().stream().map(SyslogServerAccount::getPort).toList());
		assertEquals(1, listeners.getHttpListeners().size());
		assertFalse(ListenersManager.getInstance().loadListeners(FirstTimeActionsManager.LISTENERS_FILE + ".missing").isPresent());

		SyslogServerAccount syslog = listeners.getSyslogListeners().get(1);
		syslog.setId("oob1");
		// The same pattern is added twice, but the saved account lists it once: "[Syslog TCP]".
		ListenersManager.getInstance().addLogNamePattern(syslog, syslog.getAccountName());
		ListenersManager.getInstance().addLogNamePattern(syslog, syslog.getAccountName());
		AddressBook.getInstance().addAccount(syslog);
		SapListenerAccount sap = listeners.getSapListeners().get(0);
		sap.setId("oob2");
		// The SAP listener is added through addHttpListenerAccount and read back with
		// sapListenersModule as its module id.
		ListenersManager.getInstance().addHttpListenerAccount(sap, "sapListenersModule", "sapListenersModule");

		// Loads the accounts of the predefined folder, among them systemLogs, a plugin account
		// whose directory is /var/log.
		new PredefinedAccountsLoader().load(FirstTimeActionsManager.PREDEFINED_ACCOUNTS_DIR);

		// The checks below go through a freshly initialised address book, so they show what was
		// stored, not the objects held above.
		AddressBook book = AddressBook.init();
		SyslogServerAccount readSyslog = (SyslogServerAccount) book.getAccountById("oob1");
		assertEquals(List.of("syslogTcpServer", "1468", "[Syslog TCP]"),
				List.of(readSyslog.getType(), String.valueOf(readSyslog.getPort()), readSyslog.getLogNamePatterns().toString()));
		SapListenerAccount readSap = (SapListenerAccount) book.getAccountById("oob2");
		assertEquals(List.of("SAP Listener", "sapListenersModule"), List.of(readSap.getAccountName(), readSap.getModuleId()));
		assertEquals("/var/log", ((PluginAccount) book.getAccountById("systemLogs")).getUserData().get("directory"));
	}

	@Test
	void theStartupWizardDetectsAppsWhoseLogFoldersExistAndConfiguresTheNewOnes() throws Exception
	{
		File logs = Files.createTempDirectory("appLogs").toFile();
		// Feeds the ${test.app.logs} placeholder in the wizard files, so it resolves to the real
		// temporary folder.
		System.setProperty("test.app.logs", logs.getPath());
		// testApp lists a missing folder and the real one, testMissing only a missing folder, and
		// testKnown the real folder but with metadata already registered.
		AccountsTestHome.write("conf/wizards/startup/testApp.json", "{'id':'testApp','name':'Test App','logFolders':['/no/such/folder','${test.app.logs}']}");
		AccountsTestHome.write("conf/wizards/startup/testMissing.json", "{'id':'testMissing','name':'Missing','logFolders':['/no/such/folder']}");
		AccountsTestHome.write("conf/wizards/startup/testKnown.json", "{'id':'testKnown','name':'Known','logFolders':['${test.app.logs}']}");
		SiteManagment.getInstance().getMetaDataMgr().addXplgObjMetaData(StartupViewHelper.APPLICATION_TYPE, "testKnown", null, true, false);

		StartupViewHelper helper = new StartupViewHelper(null);
		StartupViewHelperStatus status = new StartupViewHelperStatus();
		helper.setStartupViewHelperStatus(status);
		// Detection keeps apps with at least one existing log folder, which is why testMissing
		// never appears.
		helper.detectLocalApps(null, SiteManagment.getInstance().getWizardManager(null).getStartupWizards(null));
		List<String> names = new ArrayList<>();
		for (StartupApplication app : helper.getLocalApps())
		{
			assertFalse(app.getId().equals("testMissing"));
			// An app is selected only when no metadata exists for it yet, so testKnown stays
			// unselected.
			app.setSelected(!helper.isAppMetaDataExists(app, null));
			if (app.isSelected())
				names.add(app.getName());
		}
		assertTrue(names.contains("Test App") && !names.contains("Known"));
		helper.setNumberOfSelectedLocalApps(names.size());
		// Writing the configuration gives testApp a log whose path is the existing folder and adds
		// its metadata. testKnown gets no log, and the job status reaches 100 percent.
		helper.createConf(null);

		assertEquals(logs.getPath(), LogsManager.getInstance().getConfiguration("testApp").getAttribute("path"));
		assertNull(LogsManager.getInstance().getModuleMember("testKnown"));
		assertTrue(helper.isAppMetaDataExists(helper.getLocalApps().stream().filter(a -> a.getId().equals("testApp")).findFirst().get(), null));
		assertEquals(100.0, ((zalmerio.eye.common.JobStatus) status.getCurrentStatusObject()).getPrecentPosition());

		// The names joined by ", " replace APPS_NAME; the text must hold "Test App" and no
		// unresolved "${".
		String text = ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("appDetected", new String[] { "APPS_NAME" },
				new String[] { String.join(", ", names) }, null).getText();
		assertTrue(text.contains("Test App") && !text.contains("${"), text);
	}

	/** The first of n consecutive ports free for TCP and UDP. */
	static int freeRange(int n)
	{
		// Starts at a random port from 20000 to 39999 and steps by n until n ports in a row are
		// free for both TCP and UDP; the loop leaves only by returning.
		for (int base = 20000 + (int) (Math.random() * 20000);; base += n)
		{
			boolean free = true;
			for (int port = base; free && port < base + n; port++)
				free = zalmerio.eye.util.ZalmerioUtil.isPortAvailable(port, "tcp") && zalmerio.eye.util.ZalmerioUtil.isPortAvailable(port, "udp");
			if (free)
				return base;
		}
	}
}
