/*
 * Feeds PredefinedAccountsLoader JSON account files from the shared test home and reads the
 * results from a running server's AddressBook. A file may hold one account, a wrapper object with
 * an accounts array, or an array mixing both. Accounts with a missing or unknown type are skipped,
 * and ids already in the book are kept unless their wrapper sets override. A second test runs the
 * same loading through an upgrade step whose paths use the root-path placeholder.
 */
package zalmerio.eye.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.admin.upgrade.UpgradeActionsStepsProcess;
import zalmerio.eye.admin.upgrade.pojo.UpgradeActionsJson;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.site.startup.ZalmeRioServer;

class PredefinedAccountsLoaderTest
{
	static ZalmeRioServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = AccountsTestHome.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	private static String host(String id)
	{
		// Returns null for an unknown id; any account found is cast to a remote account.
		Account account = AddressBook.getInstance().getAccountById(id);
		return account == null ? null : ((RemoteXplgAccount) account).getHostName();
	}

	@Test
	void loadsEachShapeFromAFileOrAFolderSkippingKnownIdsUnlessOverride() throws Exception
	{
		// write turns single quotes into double quotes, so these literals become plain JSON.
		AccountsTestHome.write("predefined/wrapper.json", "{'accounts':[{'type':'remote','id':'pw1','accountName':'W1','hostName':'h1'},"
				+ "{'type':'plugin','id':'pw2','accountName':'W2','pluginKey':{'pluginId':'directory','subpartId':'directorySource'},"
				+ "'pluginType':'DataSource','userData':{'directory':'/tmp'}}]}");
		AccountsTestHome.write("predefined/single.json", "{'type':'remote','id':'ps1','hostName':'h2'}");
		AccountsTestHome.write("predefined/array.json", "[{'type':'remote','id':'pa1','hostName':'h3'},{'override':true,'accounts':[{'type':'remote','id':'pa2','hostName':'h4'}]},"
				+ "{'type':'nosuchtype','id':'pa3'},{'id':'pa4','hostName':'h5'}]");
		// Given a folder, the loader reads each of the three files written above.
		new PredefinedAccountsLoader().load(AccountsTestHome.root() + "predefined");

		assertEquals(List.of("h1", "h2", "h3", "h4"), List.of(host("pw1"), host("ps1"), host("pa1"), host("pa2")));
		assertEquals("/tmp", ((PluginAccount) AddressBook.getInstance().getAccountById("pw2")).getUserData().get("directory"));
		// pa3 has an unknown type and pa4 has none, so neither is added, while the rest of the
		// array still loads.
		assertNull(AddressBook.getInstance().getAccountById("pa3"));
		assertNull(AddressBook.getInstance().getAccountById("pa4"));

		AccountsTestHome.write("predefined2/again.json", "[{'accounts':[{'type':'remote','id':'pw1','hostName':'changed'}]},"
				+ "{'override':true,'accounts':[{'type':'remote','id':'ps1','hostName':'changed'}]}]");
		// Given a single file: pw1 already exists and its wrapper has no override, so it stays h1;
		// ps1's wrapper sets override, so that account is replaced.
		new PredefinedAccountsLoader().load(AccountsTestHome.root() + "predefined2/again.json");
		assertEquals(List.of("h1", "changed"), List.of(host("pw1"), host("ps1")));
	}

	@Test
	void upgradeStepLoadsThePathsOfItsValuesAndPersistsTheAccounts() throws Exception
	{
		AccountsTestHome.write("conf/accounts/upgrade/acc.json", "{'type':'remote','id':'up1','accountName':'Upgraded','hostName':'h9'}");
		String json = "{'steps':[{'className':'zalmerio.eye.media.PredefinedAccountActionUpgrade',"
				+ "'values':{'paths':['${zalmerio.root.path}conf/accounts/upgrade/acc.json','${zalmerio.root.path}no/such/file.json']}}]}";
		// The step's paths are expanded with the root path; the second path does not exist, yet
		// the run still adds the account from the first.
		new UpgradeActionsStepsProcess(new ObjectMapper().readValue(json.replace('\'', '"'), UpgradeActionsJson.class), "1.0.0", "1.0.1").run();
		// init reads the book from disk, showing the step saved the account rather than only
		// holding it in memory.
		assertEquals("h9", ((RemoteXplgAccount) AddressBook.init().getAccountByName("Upgraded")).getHostName());
	}
}
