/*
 * Checks that node A copies a file that lives under node B's directory into A's repository, and
 * then picks up data appended to that file. The test writes the source file and an XML sync
 * configuration, then runs syncOnA on node A twice. Between the two runs it appends to the source,
 * so the second assertion must see both parts in the copy.
 */
package zalmerio.eye.automation.tasks.logssync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import zalmerio.eye.automation.tasks.logssync.flow.FluxThreadsFlowRunner;
import zalmerio.eye.cloud.TestCluster;

/**
 * Node A syncs a directory of node B (its remote account "b"), read by B through the node
 * messages, into A's repository; behind the licence check (from executeScanFromConfigurationFile).
 */
class RemoteSourceSyncTest
{
	@Test
	void directoryOfAnotherNodeIsCopiedThroughThatNode() throws Throwable
	{
		Path dir = Files.createTempDirectory("remoteSync");
		Path source = Files.createDirectories(dir.resolve("onB"));
		Files.writeString(source.resolve("b.log"), "from b\n");
		// Single quotes are swapped for double quotes before the file is written. The asserted
		// path repo/NodeB matches the name NodeB that the cluster gives account b, which is what
		// the node's '$source-name' repository folder turns into here.
		String xml = "<SyncLogsConfiguration><SyncLogsRepository repositoryDirectory='" + dir.resolve("repo") + "'/>"
				+ "<SyncLogsNode key='nb' repositoryDirectory='$source-name'><Remote><Account classKey='zalmerio.eye.media.remote.RemoteXplgAccount' id='b'/></Remote>"
				+ "<SyncLogsDirectory syncDirectory='" + source + "'/></SyncLogsNode></SyncLogsConfiguration>";
		Path config = Files.writeString(dir.resolve("sync.xml"), xml.replace('\'', '"'));
		// call loads this class through A's class loader and runs syncOnA there, so the task sees
		// A's singletons. The config path is passed as a String because each node loader has the
		// platform loader as its parent, so JDK types are shared across nodes.
		TestCluster.get().a.call(RemoteSourceSyncTest.class, "syncOnA", config.toString());
		assertEquals("from b\n", Files.readString(dir.resolve("repo/NodeB/b.log")));

		Files.writeString(source.resolve("b.log"), "more\n", java.nio.file.StandardOpenOption.APPEND);
		TestCluster.get().a.call(RemoteSourceSyncTest.class, "syncOnA", config.toString());
		assertEquals("from b\nmore\n", Files.readString(dir.resolve("repo/NodeB/b.log")));
	}

	/**
	 * Runs on node A and builds a fresh task on each call, so whatever the second run knows about
	 * the first is kept outside this object. The assertion message prints the first node runner's
	 * errors when that list is not empty.
	 */
	static void syncOnA(String config) throws Exception
	{
		SyncLogsTask task = new SyncLogsTask();
		task.setId("remote");
		task.setName("remote sync");
		task.setSyncLogsConfigurationFilePath(config);
		task.setFlowRunner(new FluxThreadsFlowRunner());
		task.executeScanFromConfigurationFile();
		assertTrue(task.getNodeRunners()[0].getErrors().isEmpty(), task.getNodeRunners()[0].getErrors().toString());
	}
}
