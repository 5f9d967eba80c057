/*
 * Runs on node A of the shared test cluster and lists accounts through AccountsAPIHelper. It first
 * lists A's own accounts under the filters of an AccountsRequest, then lists remote nodes'
 * accounts reached through a node path. Account b is already present on A. The ids and connection
 * paths of remote accounts carry the chain of nodes they were reached through.
 */
package zalmerio.eye.media.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.util.ZalmerioUtil;

class AccountsAPIHelperTest
{
	static final String DIRECTORY_PLUGIN = "{\"pluginId\":\"directory\",\"subpartId\":\"directorySource\"}";

	@Test
	void listsAccountsOfTheLocalAndOfRemoteNodesFilteredByTheRequest() throws Throwable
	{
		// The checks run inside node A, so the AddressBook they use is A's.
		TestCluster.get().a.call(AccountsAPIHelperTest.class, "onA");
	}

	static void onA()
	{
		PluginAccount plugin = new PluginAccount();
		plugin.setId("p");
		plugin.setAccountName("Logs");
		plugin.setPluginKey(PluginKey.createKeyFromJsonString(DIRECTORY_PLUGIN));
		plugin.setUserData(ZalmerioUtil.parseJson("{\"directory\":\"/var/log\"}", "test"));
		AddressBook.getInstance().addAccount(plugin);
		// An anonymous listener that reports its own type, giving the request's listener exclusion
		// an account to drop.
		ListenerAccount listener = new ListenerAccount()
		{
			public String getType()
			{
				return "listener";
			}

			public String getTypeForDisplay()
			{
				return "Listener";
			}
		};
		listener.setId("l");
		AddressBook.getInstance().addAccount(listener);

		// Compared as sets, since the order of several accounts is not checked.
		assertEquals(Set.of("b", "p", "l"), Set.copyOf(ids(new AccountsRequest(), null)));
		assertEquals(Set.of("b", "p"), Set.copyOf(ids(new AccountsRequest().setExcludeListeners(true), null)));
		// An empty node path lists A's own accounts, just as null does.
		assertEquals(List.of("b"), ids(new AccountsRequest().setFilterType("remote"), ""));
		assertEquals(List.of("p"), ids(new AccountsRequest().setFilterType(DIRECTORY_PLUGIN), null));
		// Names match as well as ids; an unknown name simply adds nothing.
		assertEquals(List.of("p"), ids(new AccountsRequest().setFilterIdsOrNames(Set.of("Logs", "nosuch")), null));

		List<Account> atB = AccountsAPIHelper.getListAccounts(new AccountsRequest().setFilterType("remote"), null, "b");
		// Asking node b for its remote accounts gives c; its id is prefixed with
		// urn:xplg:v1:accounts:b, and its connection path is that prefix.
		assertEquals(List.of("urn:xplg:v1:accounts:b:c"), atB.stream().map(Account::getId).collect(Collectors.toList()));
		assertEquals("urn:xplg:v1:accounts:b", atB.get(0).getConnectionPath());
		// A path through b and then c lists c's remote account a, with one more segment added to
		// the id.
		assertEquals(List.of("urn:xplg:v1:accounts:b:c:a"), ids(new AccountsRequest(), "urn:xplg:v1:accounts:b:c"));

		// Each id segment after the prefix is replaced by that node's name: b by NodeB and c by
		// NodeC.
		assertEquals("urn:xplg:v1:accounts:NodeB:NodeC", AccountsAPIHelper.buildConnectionPathWithNames("urn:xplg:v1:accounts:b:c", null));
	}

	static List<String> ids(AccountsRequest request, String nodePath)
	{
		return AccountsAPIHelper.getListAccounts(request, null, nodePath).stream().map(Account::getId).collect(Collectors.toList());
	}
}
