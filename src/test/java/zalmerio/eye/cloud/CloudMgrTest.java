/*
 * Runs on node A of the shared test cluster and checks how its cloud manager finds nodes and
 * builds their URLs. The JUnit method only forwards B's port to onA, which runs in A's class
 * loader and so sees A's singletons and address book.
 */
package zalmerio.eye.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.AddressBook;

class CloudMgrTest
{
	@Test
	void findsNodesByIdUrnHostAndPortAndBuildsTheirUrls() throws Throwable
	{
		TestCluster cluster = TestCluster.get();
		cluster.a.call(CloudMgrTest.class, "onA", cluster.b.port);
	}

	static void onA(Integer portB)
	{
		CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
		XplgNode b = cloudMgr.getNodeById("b");
		assertEquals("NodeB", b.getName());
		// The URL is built from account b's host and HTTP port plus the logeye context. The
		// overload that takes an id must give the same URL.
		assertEquals("http://127.0.0.1:" + portB + "/logeye/", CloudUtil.createUrl(b).toString());
		assertEquals(CloudUtil.createUrl(b), CloudUtil.createUrl("b"));
		assertNull(cloudMgr.getNodeById("nosuch"));

		// a URN reaches the node of its first account with the whole path as relay route, and
		// leaves the shared account (and so later lookups by id) without that route
		assertEquals("urn:xplg:v1:accounts:b:c", cloudMgr.getNodeById("urn:xplg:v1:accounts:b:c").getConnectionPath());
		assertNull(cloudMgr.getNodeById("b").getConnectionPath());
		assertNull(AddressBook.getInstance().getAccountById("b").getConnectionPath());

		// A's address book holds one remote account, b, so exactly one node is listed.
		// findByHostAndPort returns the account id, or null for a port that no account uses.
		assertEquals(1, cloudMgr.getAllXplgNodes().length);
		assertEquals("b", cloudMgr.findByHostAndPort("127.0.0.1", String.valueOf(portB)));
		assertNull(cloudMgr.findByHostAndPort("127.0.0.1", "1"));

		XplgNode external = new XplgNode();
		CloudMgr.addExternalNodes("external", external);
		assertSame(external, cloudMgr.getNodeById("external"));
	}
}
