/*
 * Checks accounts of the directory data-source plugin against one server, started from the
 * accounts test home before all tests and stopped after them. It covers how account type strings
 * resolve to a plugin key and how an account is verified through its plugin and through its media.
 * It also covers how an upgrade step loads predefined accounts from a plugin's conf folder into
 * the address book.
 */
package zalmerio.eye.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.core.assets.services.actions.impl.verify.VerifyRequest;
import zalmerio.eye.admin.upgrade.UpgradeActionsStepsProcess;
import zalmerio.eye.admin.upgrade.pojo.UpgradeActionsJson;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.site.startup.ZalmeRioServer;

class PluginAccountsTest
{
	/**
	 * The key every test expects; its JSON form matches the pluginKey written in the predefined
	 * account file further down.
	 */
	static final PluginKey KEY = new PluginKey("directory", "directorySource");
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

	@Test
	void accountTypesMapToPluginKeys()
	{
		// A bare subpart id, the key's own JSON string and the converted "Directory" account type
		// all resolve to this key. An unknown subpart gives null rather than an exception.
		assertEquals(KEY, PluginManagerHelper.getPluginKeyByType("directorySource"));
		assertEquals(KEY, PluginManagerHelper.getPluginKeyByType(KEY.toJsonString()));
		assertEquals(KEY, PluginManagerHelper.getPluginKeyByType(PluginManagerHelper.convertAccountTypeToPluginKey("Directory")));
		assertNull(PluginManagerHelper.getPluginKeyByType("noSuchSubpart"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void pluginAccountIsVerifiedByItsPlugin() throws Exception
	{
		PluginAccount account = new PluginAccount(KEY, 0);
		account.setPluginType(PluginSubtypes.DataSource);
		account.setAccountName("dir");
		JSONObject userData = new JSONObject();
		// A freshly created temporary directory exists, so verifying the account succeeds.
		userData.put("directory", Files.createTempDirectory("logs").toString());
		account.setUserData(userData);
		assertTrue(account.verify(new VerifyRequest(false)).isSuccess());

		// The same user-data object is pointed at a directory that does not exist. After that, the
		// media found for the account reports false, while account.verify throws with a message
		// naming the account "dir".
		userData.put("directory", "/no/such/dir");
		Media media = MediaManager.newInstance().getMediaByAccount(account);
		assertFalse(media.verify(account, false));
		Exception e = assertThrows(Exception.class, () -> account.verify(new VerifyRequest(false)));
		assertEquals("Could not connect to account dir", e.getMessage());
	}

	@Test
	void pluginUpgradeStepLoadsAccountsFromEachPluginsConfFolder() throws Exception
	{
		// The predefined account has type plugin and id pp1 and sits under the directory plugin's
		// conf folder. The step below is given only the relative path accounts/predefined, so it
		// is looked up inside each plugin's conf folder.
		AccountsTestHome.write("plugins/directory/conf/accounts/predefined/acc.json", "{'type':'plugin','id':'pp1','accountName':'From plugin',"
				+ "'pluginKey':{'pluginId':'directory','subpartId':'directorySource'},'pluginType':'DataSource','userData':{'directory':'/tmp'}}");
		String json = "{'steps':[{'className':'zalmerio.eye.plugin.PluginPredefinedAccountActionUpgrade','values':{'paths':['accounts/predefined']}}]}";
		// Single quotes are swapped for double quotes before Jackson parses the steps into
		// UpgradeActionsJson. The process is built with null for its other two arguments and run
		// at once.
		new UpgradeActionsStepsProcess(new ObjectMapper().readValue(json.replace('\'', '"'), UpgradeActionsJson.class), null, null).run();
		// Looked up through a fresh AddressBook.init, so finding pp1 with the right key shows the
		// step stored the account.
		PluginAccount account = (PluginAccount) AddressBook.init().getAccountById("pp1");
		assertEquals(KEY, account.getPluginKey());
		assertTrue(account.verify(new VerifyRequest(false)).isSuccess());
	}
}
