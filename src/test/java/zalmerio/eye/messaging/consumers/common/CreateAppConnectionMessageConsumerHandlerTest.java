/*
 * Checks how nodes of the shared test cluster handle client connections. A client is built with
 * TestCluster.communication from a port and an optional user and password. Node C accepts a
 * connection without credentials and hands out a session id. Node B refuses a wrong password. On
 * B, a plugin account can be added over a connected, signed-in client, but not over one that never
 * connected.
 */
package zalmerio.eye.messaging.consumers.common;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.messaging.consumers.admin.accounts.AddPluginAccountConsumerHandlerTest;

class CreateAppConnectionMessageConsumerHandlerTest
{
	/**
	 * Plugin key of the directory data source, in the JSON form the add-account message carries.
	 */
	static final String DIRECTORY_PLUGIN = "{\"pluginId\":\"directory\",\"subpartId\":\"directorySource\"}";

	@Test
	void createConnectionOpensSessionAndWithSecurityOnKeepsTheSignedInUserForLaterMessages() throws Throwable
	{
		TestCluster cluster = TestCluster.get();
		ZalmeRioClientCommunication toC = TestCluster.communication(cluster.c.port, null, null);
		toC.connect();
		assertNotNull(toC.getSessionId());

		// The refusal surfaces as an exception from connect whose message ends with the
		// authentication failure text. That message is also passed as the assertion's failure
		// text, so a different error shows up in the report.
		Exception refused = assertThrows(Exception.class, () -> TestCluster.communication(cluster.b.port, TestCluster.USER, "wrong").connect());
		assertTrue(refused.getMessage().endsWith("Failed to authenticate"), refused.getMessage());

		ZalmeRioClientCommunication signedIn = TestCluster.communication(cluster.b.port, TestCluster.USER, TestCluster.PASSWORD);
		signedIn.connect();
		// Non-null data means B's handler accepted the add-account message for the signed-in user.
		assertNotNull(AddPluginAccountConsumerHandlerTest.addPluginAccount(signedIn, DIRECTORY_PLUGIN, "{}").getData());
		// without a session the message runs for no user, and B's handler refuses it
		ZalmeRioClientCommunication notConnected = TestCluster.communication(cluster.b.port, TestCluster.USER, TestCluster.PASSWORD);
		// The same credentials are set, but connect is never called, so null data is expected.
		assertNull(AddPluginAccountConsumerHandlerTest.addPluginAccount(notConnected, DIRECTORY_PLUGIN, "{}").getData());
	}
}
