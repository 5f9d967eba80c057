/*
 * Runs on node A of the test cluster and sends a log-sync task to node B through TasksAPIHelper,
 * then speaks to B directly with two raw messages: an "executeTask" message for an unknown id,
 * which must answer with an error, and a "tasks" message carrying the task as JSON, which must
 * answer with a JobStatus. The task's repository directory is never created.
 */
package zalmerio.eye.automation.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.api.TasksAPIHelper;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.common.JobStatus;

/**
 * A task sent from node A runs on node B (behind its licence check, which refuses) and B answers
 * its status; a task B does not know gives an error.
 */
class TaskMessagesTest
{
	@Test
	void taskSentToAnotherNodeRunsThereAndUnknownTaskIsAnError() throws Throwable
	{
		// A path inside a fresh temporary folder, so it exists afterwards only if a sync wrote to
		// it.
		Path repository = Files.createTempDirectory("repo").resolve("r");
		Path config = Files.writeString(Files.createTempFile("sync", ".xml"), "<SyncLogsConfiguration><SyncLogsRepository repositoryDirectory=\""
				+ repository + "\"/></SyncLogsConfiguration>");
		TestCluster.get().a.call(TaskMessagesTest.class, "sendToB", config.toString());
		assertFalse(Files.exists(repository));
	}

	static void sendToB(String config) throws Exception
	{
		SyncLogsTask task = new SyncLogsTask();
		task.setId("sent");
		task.setName("sent task");
		task.setSyncLogsConfigurationFilePath(config);
		JobStatus status = TasksAPIHelper.executeTask(task, null, "b");
		assertNotNull(status);
		// Not failed means B accepted the task, even though no sync follows.
		assertFalse(status.isFailed());

		ZalmeRioClientCommunication comm = SiteManagment.getInstance().getCloudMgr().getNodeById("b").createZalmeRioClientCommunication();
		comm.connect();
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		ZalmeRioMessage message = new ZalmeRioMessage();
		// The handler key picks B's handler; the id names no task on B, so the response carries
		// this exact error.
		message.setHandlerKey("executeTask");
		message.setProperty("id", "nosuch");
		executer.sendMessage(message);
		ZalmeRioMessage response = executer.receiveMessage();
		assertTrue(response.containsError());
		assertEquals("No task to execute with id nosuch", response.getError());

		message = new ZalmeRioMessage();
		message.setHandlerKey("tasks");
		// The "tasks" handler takes the task's class name in classKey and the task itself as JSON
		// data.
		message.setProperty("classKey", SyncLogsTask.class.getName());
		message.setData(zalmerio.eye.util.JSONUtil.stringify(task));
		executer.sendMessage(message);
		response = executer.receiveMessage();
		assertFalse(response.containsError(), response.getError());
		assertTrue(response.getData() instanceof JobStatus);
	}
}
