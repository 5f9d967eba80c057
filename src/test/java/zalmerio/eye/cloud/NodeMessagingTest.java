/*
 * Sends getAccountsList messages between nodes of the shared test cluster and checks the replies.
 * send builds a message with that handler key, sends it on an executer and blocks for the reply;
 * accountIds maps the reply data to account ids. The relay test also calls B's relay servlet
 * directly over HTTP to check its status codes.
 */
package zalmerio.eye.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.api.AccountsRequest;
import zalmerio.eye.messaging.http.ZalmeRioServerHttpClientCommunication;

/**
 * Messages from node A to node B (B's handler answers, or its error comes back) and, through B's
 * relay servlet, to node C.
 */
class NodeMessagingTest
{
	@Test
	void messageFromAIsHandledByBAndAHandlerErrorComesBack() throws Throwable
	{
		TestCluster.get().a.call(NodeMessagingTest.class, "sendToB");
	}

	static void sendToB() throws Exception
	{
		// A's account for b carries B's admin user and password, which B needs because its
		// security is on.
		ZalmeRioClientCommunication comm = SiteManagment.getInstance().getCloudMgr().getNodeById("b").createZalmeRioClientCommunication();
		assertTrue(comm instanceof ZalmeRioServerHttpClientCommunication);
		comm.connect();
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		// B's address book holds account c, so B's answer includes c.
		assertTrue(accountIds(send(executer, new AccountsRequest())).contains("c"));

		// A String in place of an AccountsRequest makes B's handler fail a cast. The error text
		// and the ClassCastException come back inside the reply message instead of being thrown
		// here.
		ZalmeRioMessage error = send(executer, "not an accounts request");
		assertTrue(error.getError().startsWith("Failed to add account null for message handlerKey=getAccountsList"), error.getError());
		assertTrue(error.getException() instanceof ClassCastException);
	}

	@Test
	void relayFromAThroughBReachesCAndRefusesUnknownOrMissingAccounts() throws Throwable
	{
		TestCluster cluster = TestCluster.get();
		cluster.a.call(NodeMessagingTest.class, "sendToC");
		HttpClient client = HttpClient.newHttpClient();
		String relay = "http://127.0.0.1:" + cluster.b.port + "/logeye/relay/";
		// An account id that B does not know gives 404, and the relay root with no account gives
		// 400.
		assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(relay + "nosuch/message/api?action=receive&messageId=1")).build(),
				java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode());
		assertEquals(400, client.send(HttpRequest.newBuilder(URI.create(relay)).build(), java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode());
	}

	static void sendToC() throws Exception
	{
		XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById("urn:xplg:v1:accounts:b:c");
		ZalmeRioClientCommunication comm = node.createZalmeRioClientCommunication();
		assertEquals("/relay/c", comm.getProperties().getProperty("context").substring("logeye".length()));
		comm.connect();
		// The URN routes through B, so the context is logeye followed by /relay/c. C's address
		// book lists only a, so that is the whole reply.
		assertEquals(List.of("a"), accountIds(send(comm.createZalmeRioMessageExecuter(), new AccountsRequest())));
	}

	/**
	 * Sends and then waits for one reply on the same executer, so each send must be paired with
	 * its receive in this order.
	 */
	static ZalmeRioMessage send(ZalmeRioMessageExecuter executer, Object data) throws Exception
	{
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setHandlerKey("getAccountsList");
		message.setData(data);
		executer.sendMessage(message);
		return executer.receiveMessage();
	}

	@SuppressWarnings("unchecked")
	static List<String> accountIds(ZalmeRioMessage response)
	{
		return ((List<Account>) response.getData()).stream().map(Account::getId).collect(Collectors.toList());
	}
}
