/*
 * Checks the account store against one server started for the whole class. The first test adds a
 * remote account and a plugin account, finds them by id, name and filters, and then builds a new
 * book with init to see what survives a reload from the address book file. The other tests cover
 * an entry whose class can't be loaded, the AccountRef element, HDFS parameters written into
 * configuration and read back, and building a connection path.
 */
package zalmerio.eye.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.site.startup.ZalmeRioServer;
import zalmerio.eye.util.XMLUtil;

class AddressBookTest
{
	static ZalmeRioServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// One server serves every test here and is stopped once in stop().
		server = AccountsTestHome.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	void accountsOfSeveralKindsAreKeptAndLoadedBack() throws Exception
	{
		AddressBook book = AddressBook.getInstance();
		RemoteXplgAccount remote = new RemoteXplgAccount();
		remote.setAccountName("Node B");
		remote.setHostName("nodeb");
		remote.setHttpPort("30310");
		remote.setUserName("admin");
		remote.setPwd("s3cret");
		remote.setCollectLogs(true);
		remote.setSynchronizeConfiguration(true);
		remote.setParentModuleId("m1");
		book.addAccount(remote, null);
		// The second key part is the type that the filter on the plugin account matches further
		// down.
		PluginAccount plugin = new PluginAccount(new PluginKey("directory", "directorySource"), 0);
		plugin.setPluginType(PluginSubtypes.DataSource);
		plugin.setAccountName("Logs dir");
		JSONObject userData = new JSONObject();
		userData.put("directory", "/var/log");
		plugin.setUserData(userData);
		book.addAccount(plugin);

		// Each account gets its own id when it is added.
		assertTrue(remote.getId() != null && plugin.getId() != null && !remote.getId().equals(plugin.getId()));
		assertEquals(plugin, book.getAccountById(plugin.getId()));
		assertEquals(remote, book.getAccountByName("Node B"));
		// Only the remote account is accepted by type remoteAgent, so the plugin account is left
		// out.
		assertEquals(List.of(remote), book.getAccountsByFilter(a -> a.isAcceptedByType("remoteAgent"), null));
		assertEquals(List.of(plugin), book.getAccountsByAllFilters(List.of(a -> a.getId() != null, a -> a.isAcceptedByType("directorySource")), null));
		String file = Files.readString(Path.of(AccountsTestHome.root(), AddressBook.ADDRESS_BOOK_FILE));
		// The password is not written as plain text, yet the reload below returns s3cret, so it is
		// kept in another form and restored on load.
		assertFalse(file.contains("s3cret"));

		remote.setAccountName("Node B2");
		// Adding the same account again after a rename updates it: the reload finds it under the
		// new name with the same id.
		book.addAccount(remote, null);
		AddressBook restarted = AddressBook.init();
		RemoteXplgAccount remote2 = (RemoteXplgAccount) restarted.getAccountByName("Node B2");
		// The remote type comes back as Agent although the test never set it.
		assertEquals(List.of(remote.getId(), "nodeb", "30310", "admin", "s3cret", "Agent", "m1"), List.of(remote2.getId(), remote2.getHostName(),
				remote2.getHttpPort(), remote2.getUserName(), remote2.getPwd(), remote2.getRemoteType(), remote2.getParentModuleId()));
		PluginAccount plugin2 = (PluginAccount) restarted.getAccountById(plugin.getId());
		assertEquals(plugin, plugin2);
		assertEquals("Logs dir", plugin2.getAccountName());
		assertEquals("Directory", plugin2.getTypeForDisplay());
		// The summary starts with a space before the type name.
		assertEquals(" Directory: /var/log", plugin2.getSummary());

		restarted.removeAccount(remote.getId(), null);
		// The removal reaches the file, because a freshly loaded book no longer has the account.
		assertNull(AddressBook.init().getAccountById(remote.getId()));

		plugin2.setSystemAccount(true);
		plugin2.setEnabled(false);
		// A system account that is being disabled is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> restarted.validateDisableAccount(plugin2));
	}

	@Test
	void anAccountOfAClassThatCanNotBeLoadedIsKeptOnSave() throws Exception
	{
		RemoteXplgAccount remote = new RemoteXplgAccount();
		AddressBook.getInstance().addAccount(remote);
		Path file = Path.of(AccountsTestHome.root(), AddressBook.ADDRESS_BOOK_FILE);
		// Puts an Account element whose classKey names a class that can't be loaded into the saved
		// file, just before its closing tag.
		Files.writeString(file, Files.readString(file).replace("</AddressBook>", "<Account classKey=\"zalmerio.eye.media.RemovedAccount\" id=\"old\"/></AddressBook>"));
		// Loading and then removing another account makes the book save again; the element that
		// could not be loaded must still be in the file.
		AddressBook.init().removeAccount(remote.getId(), null);
		assertTrue(Files.readString(file).contains("zalmerio.eye.media.RemovedAccount"));
	}

	@Test
	void accountRefIsWrittenAndReadAsJsonInAnElement()
	{
		Document doc = XMLUtil.buildXml();
		Element parent = doc.createElement("Task");
		// With no AccountRef child element there is nothing to read, so the result is null.
		assertNull(AccountRef.createAccountRef(parent));
		AccountRef ref = AccountRef.builder().accountId("acc1").userData(java.util.Map.of("path", "/logs")).build();
		ref.appendElement(doc, parent);
		// The element text is JSON that starts with the account id.
		assertTrue(XMLUtil.getElementData(XMLUtil.getFirstElementByTagName(parent, "AccountRef")).startsWith("{\"accountId\":\"acc1\""));
		assertEquals(ref, AccountRef.createAccountRef(parent));
	}

	@Test
	void hdfsParametersAreWrittenAndReadWithASemicolonInAValue()
	{
		HDFSAccount hdfs = new HDFSAccount();
		Properties parameters = new Properties();
		// A value with a semicolon must come back whole after the parameters go through
		// getConfiguration and setConfiguration.
		parameters.setProperty("dfs.client.hosts", "a;b");
		parameters.setProperty("user", "hdfs");
		hdfs.setParameters(parameters);
		HDFSAccount read = new HDFSAccount();
		read.setConfiguration(hdfs.getConfiguration(XMLUtil.buildXml()));
		assertEquals(parameters, read.getParameters());
	}

	@Test
	void connectionPathIsBuiltAccountByAccount()
	{
		RemoteXplgAccount a = new RemoteXplgAccount(), b = new RemoteXplgAccount();
		a.setId("a");
		a.setAccountName("A");
		b.setId("b");
		b.setAccountName("B");
		AccountConnectionPathBuilder builder = AccountConnectionPathBuilder.builder().build();
		// The builder keeps its path between calls, so adding b extends the path that a began.
		assertEquals("A", builder.addToPath(a).getConnectionPathNames());
		AccountConnectionPath path = builder.addToPath(b);
		// Ids are joined after the prefix with dots and names with slashes.
		assertEquals(List.of("urn:xplg:path:a.b", "A/B"), List.of(path.getConnectionPath(), path.getConnectionPathNames()));
	}
}
