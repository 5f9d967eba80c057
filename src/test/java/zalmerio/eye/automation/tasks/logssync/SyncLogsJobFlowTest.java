/*
 * Runs a log-sync task through the two job-based flow runners, and runs a data sync job directly
 * through the jobs manager. The task helper writes a one-file source and a configuration built by
 * SyncLogsTaskTest, picks the runner, and creates the recreate-data marker in the task's cache
 * directory. Each task test then checks the copy and that the marker is gone, which shows the run
 * reached its ending job. The queued cases start the jobs manager and poll the file system,
 * because their work finishes on other threads.
 */
package zalmerio.eye.automation.tasks.logssync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.eye.automation.tasks.logssync.flow.FluxExecuteJobFlowRunner;
import zalmerio.eye.automation.tasks.logssync.flow.FluxJobFlowRunner;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.flux.jobs.executers.DataSyncJobExecuter;
import zalmerio.flux.jobs.executers.DataSyncJobExecuterInfo;
import zalmerio.flux.model.DataSync;

/**
 * The job flows of a log-sync task (behind the licence check, from executeScanFromConfigurationFile):
 * queued in the jobs manager (a job per node, then the job that ends the run and removes the
 * markers), run inline (run-task), and the data sync job.
 */
public class SyncLogsJobFlowTest {

	@TempDir
	Path dir;

	/**
	 * Polls every 50 ms for up to 20 seconds. If the file never appears, the final assertion fails
	 * with the path in its message.
	 */
	static void waitFor(Path file) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!Files.exists(file) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(Files.exists(file), file + " is missing");
	}

	SyncLogsTask task(String id, String flowRunner) throws Exception {
		Path source = Files.createDirectories(dir.resolve("src"));
		Files.writeString(source.resolve("j.log"), "job\n");
		// Empty directory attributes and no extra XML give a plain node n1 with repository folder
		// node1, which is the path the tests read.
		Path config = Files.writeString(dir.resolve("sync.xml"), SyncLogsTaskTest.config(source, dir.resolve("repo"), "", "").replace('\'', '"'));
		SyncLogsTask task = SyncLogsTaskTest.task(id, config);
		// Any value other than "queue" picks the runner that executes the jobs inline.
		task.setFlowRunner(flowRunner.equals("queue") ? new FluxJobFlowRunner() : new FluxExecuteJobFlowRunner());
		Files.createDirectories(task.getCacheDir().toPath());
		// The marker is created before the run so that its disappearance afterwards proves the
		// ending job ran.
		Files.writeString(task.getCacheDir().toPath().resolve(SyncLogsTask.RECREATE_DATA_FILE_NAME), "");
		return task;
	}

	@Test
	public void queuedJobsCopyPerNodeThenEndTheRun() throws Exception {
		AccountsTestHome.root();
		ZalmeRioJobsManager.getInstance().start();
		SyncLogsTask task = task("queued", "queue");
		task.executeScanFromConfigurationFile();
		Path marker = task.getCacheDir().toPath().resolve(SyncLogsTask.RECREATE_DATA_FILE_NAME);
		// The queued jobs may still be running when execute returns, so the test waits up to 20
		// seconds for the marker to vanish before checking the copy.
		long end = System.currentTimeMillis() + 20000;
		while (Files.exists(marker) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(Files.exists(marker));
		assertEquals("job\n", Files.readString(dir.resolve("repo/node1/j.log")));
	}

	@Test
	public void runTaskRunsTheJobsInline() throws Exception {
		AccountsTestHome.root();
		// The assertions right after execute rely on the inline runner having finished every job,
		// including the one that removes the marker, before it returns.
		SyncLogsTask task = task("inline", "inline");
		task.executeScanFromConfigurationFile();
		assertEquals("job\n", Files.readString(dir.resolve("repo/node1/j.log")));
		assertFalse(Files.exists(task.getCacheDir().toPath().resolve(SyncLogsTask.RECREATE_DATA_FILE_NAME)));
	}

	@Test
	public void dataSyncJobCopiesTheSourceOfAPath() throws Exception {
		AccountsTestHome.root();
		ZalmeRioJobsManager.getInstance().start();
		Path source = Files.createDirectories(dir.resolve("ds"));
		Files.writeString(source.resolve("d.log"), "data sync\n");
		DataSync dataSync = new DataSync();
		dataSync.setId("ds1");
		dataSync.setDirectory(source.toString());
		dataSync.setRepositoryDirectory(dir.resolve("dsrepo").toString());
		// The details give the job id, type and display name. The copy is expected under
		// dsrepo/local, a sub-folder of the repository directory set on the DataSync.
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataSync_ds1", "dataSync", "Data sync ds1");
		details.setExtraData(DataSyncJobExecuter.DATA_SYNC_EXECUTER_JOB_INFO, new DataSyncJobExecuterInfo(dataSync, "local", "repository", "job1"));
		details.setExecuterClass(DataSyncJobExecuter.class.getName());
		ZalmeRioJobsManager.getInstance().addJob(new ZalmeRioQueueJob(details));
		// The job runs on a jobs manager thread, so the test polls for the copied file before
		// reading it.
		waitFor(dir.resolve("dsrepo/local/d.log"));
		assertEquals("data sync\n", Files.readString(dir.resolve("dsrepo/local/d.log")));
	}
}
