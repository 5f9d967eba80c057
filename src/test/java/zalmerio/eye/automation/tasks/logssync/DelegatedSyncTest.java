package zalmerio.eye.automation.tasks.logssync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.util.JSONUtil;

/**
 * A task of node A whose repository is on node B is sent to B (message executeTask), which runs it
 * behind its licence check; the task's own configuration is left as it was, so each run delegates.
 */
class DelegatedSyncTest
{
	@Test
	void taskIsSentToTheRepositoryNodeAndKeepsItsConfiguration() throws Throwable
	{
		Path dir = Files.createTempDirectory("delegate");
		TestCluster.get().a.call(DelegatedSyncTest.class, "delegateFromA", dir.toString());
		// B ran both (its audit), behind its licence check
		String audit = Files.readString(TestCluster.get().b.home.resolve("log/audit.log"));
		assertEquals(2, audit.split("execute task delegated task", -1).length - 1, audit);
	}

	static void delegateFromA(String dir) throws Exception
	{
		SyncLogsTask task = new SyncLogsTask();
		task.setId("delegated");
		task.setName("delegated task");
		task.setConfig(JSONUtil.parseJSONFromString(SyncLogsConfiguration.class, ("{'repository':{'directory':'" + dir + "/repo','remoteAccount':{'id':'b'}},"
				+ "'nodes':[{'key':'n','remoteAccount':{'id':'urn:xplg:v1:accounts:b:c'},'syncDirectoriesConfig':[{'directory':'" + dir + "'}]}]}").replace('\'', '"')));
		for (int run = 0; run < 2; run++)
		{
			assertNotNull(task.getFlowTargetAccount());
			task.executeScanFromConfigurationFile();
			assertEquals("b", task.getConfig().getRepositoryConfig().getRemoteAccount().getId());
			assertEquals("urn:xplg:v1:accounts:b:c", task.getConfig().getNodesConfig().get(0).getRemoteAccount().getId());
		}
	}
}
