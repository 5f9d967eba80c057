/*
 * Runs on node A of the shared test cluster, by handing call the class and the static method name.
 * It checks that RemoteApiHelper.verifyRemote returns true for A's stored account "b" and throws
 * when the same host and port are given a wrong password.
 */
package zalmerio.eye.remote;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;

class RemoteApiHelperTest
{
	@Test
	void verifiesARemoteNodeBySessionWithTheAccountsCredentials() throws Throwable
	{
		TestCluster.get().a.call(RemoteApiHelperTest.class, "onA");
	}

	static void onA() throws Exception
	{
		RemoteXplgAccount b = (RemoteXplgAccount) AddressBook.getInstance().getAccountById("b");
		assertTrue(RemoteApiHelper.verifyRemote(b, false));

		// node B has security on: a wrong password is refused
		RemoteXplgAccount wrongPassword = new RemoteXplgAccount();
		// Copies only host name and HTTP port from the stored account and sets the cluster user
		// with a bad password.
		wrongPassword.setAccountName("wrong");
		wrongPassword.setHostName(b.getHostName());
		wrongPassword.setHttpPort(b.getHttpPort());
		wrongPassword.setUserName(TestCluster.USER);
		wrongPassword.setPwd("wrong");
		assertThrows(Exception.class, () -> RemoteApiHelper.verifyRemote(wrongPassword, false));
	}
}
