package zalmerio.eye.admin.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.LogsManager;
import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;

/**
 * The upgrade actions a started node runs (on node C of the test cluster, in its home folder):
 * index=true re-indexes the node's logs through the jobs manager, a version change runs the steps
 * of conf/general/upgrade, and the actions file is deleted.
 */
class UpgradeActionsTest {

	@Test
	void upgradeActionsReindexAndRunTheStepsOnAVersionChange() throws Throwable {
		TestCluster.get().c.call(UpgradeActionsTest.class, "runUpgradeActions");
	}

	static void runUpgradeActions() throws Exception {
		String root = Configuration.ZALMERIO_ROOT_PATH;
		Path logDir = Files.createDirectories(Path.of(root, "upglogs"));
		Files.writeString(logDir.resolve("app.log"), "2024-01-01 10:00:00 one\n2024-01-01 10:00:01 two\n");
		String xml = "<Log id='upgLog' name='Upgraded'><DataBuilder><Files dir='upglogs' dateFormat='yyyy-MM-dd HH:mm:ss'/></DataBuilder></Log>";
		LogsManager.getInstance().addLog(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
		DefaultIndexingHelper.addIndexingJob(null, "upgLog", null, 0, 0, -2);
		assertEquals("Indexed 2 records of log upgLog", waitForJob("upgLog", null));
		ZalmeRioQueueJob firstRun = ZalmeRioJobsManager.getInstance().getJob("indexing_upgLog");

		Path steps = Files.createDirectories(Path.of(root, "conf/general/upgrade"));
		Files.writeString(steps.resolve("steps.json"), "{\"upgradeId\":\"u1\",\"versionTo\":\"2.0.0\",\"steps\":[{\"className\":\""
				+ UpgradeActionsStepsProcessTest.RecordingStep.class.getName() + "\",\"values\":{\"label\":\"upg\"}}]}");
		Properties actions = new Properties();
		actions.setProperty("index", "true");
		actions.setProperty("prevVersion", "1.0.0");
		actions.setProperty("currVersion", "2.0.0");
		UpgradeActions.writeUpgradeActionsFile(actions);

		new UpgradeActions().doUpgradeActions(true);
		assertFalse(new File(root, UpgradeActions.UPGRADE_ACTIONS_FILE_NAME).exists());
		assertEquals(List.of("upg/null 1.0.0->2.0.0"), UpgradeActionsStepsProcessTest.calls);
		// the index was deleted and written anew: all records again, in one segment
		assertEquals("Indexed 2 records of log upgLog", waitForJob("upgLog", firstRun));
		assertEquals(1, DefaultIndexingHelper.getSegmentDirectories("upgLog").size());

		UpgradeActionsStepsProcessTest.calls.clear();
		actions.setProperty("prevVersion", "2.0.0");
		actions.remove("index");
		UpgradeActions.writeUpgradeActionsFile(actions);
		new UpgradeActions().doUpgradeActions(true);
		assertEquals(List.of(), UpgradeActionsStepsProcessTest.calls);
		assertFalse(new File(root, UpgradeActions.UPGRADE_ACTIONS_FILE_NAME).exists());
	}

	/** The response of the log's indexing job once one other than the previous one has finished. */
	static String waitForJob(String logId, ZalmeRioQueueJob previous) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ZalmeRioQueueJob job = ZalmeRioJobsManager.getInstance().getJob("indexing_" + logId);
			if (job != null && job != previous && job.isFinished()) {
				return job.getResponse().getMessage();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("indexing job of " + logId + " did not finish");
	}
}
