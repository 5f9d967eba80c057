/*
 * Sends addPluginAccount messages to node C of the test cluster over a client connection and
 * checks the replies. A missing plugin key or missing user data gives an error text, while a full
 * request creates the account. The new account's id from the reply is then checked on node C and
 * removed there.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.plugins.PluginAccount;

public class AddPluginAccountConsumerHandlerTest
{
	/**
	 * Each call opens a new executer on the connection, sends one message and returns its single
	 * reply; comm must be connected first.
	 */
	public static ZalmeRioMessage addPluginAccount(ZalmeRioClientCommunication comm, String sourceType, String userData) throws Exception
	{
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setHandlerKey("addPluginAccount");
		message.setProperty("name", "Var logs");
		message.setProperty("sourceType", sourceType);
		message.setProperty("userData", userData);
		executer.sendMessage(message);
		return executer.receiveMessage();
	}

	@Test
	void addPluginAccountMessageCreatesThePluginAccountOrTellsWhatIsMissing() throws Throwable
	{
		TestCluster cluster = TestCluster.get();
		ZalmeRioClientCommunication comm = TestCluster.communication(cluster.c.port, null, null);
		comm.connect();
		// A null sourceType is reported as a missing pluginKey.
		assertEquals("No pluginKey was supplied.", addPluginAccount(comm, null, "{}").getError());
		assertEquals("No userData was supplied.", addPluginAccount(comm, "directorySource", null).getError());
		// sourceType carries the plugin key as JSON; the reply's data is the new account's id.
		ZalmeRioMessage added = addPluginAccount(comm, "{\"pluginId\":\"directory\",\"subpartId\":\"directorySource\"}", "{\"directory\":\"/var/log\"}");
		assertNull(added.getError());
		cluster.c.call(AddPluginAccountConsumerHandlerTest.class, "checkOnC", added.getData());
	}

	static void checkOnC(String id)
	{
		PluginAccount account = (PluginAccount) AddressBook.getInstance().getAccountById(id);
		assertEquals("Var logs", account.getAccountName());
		assertEquals("directorySource", account.getPluginKey().getSubpartId());
		assertEquals("/var/log", account.getUserDataByKey("directory"));
		// Removed so that the shared node C is left without the account.
		AddressBook.getInstance().removeAccount(id, null);
	}
}
