/*
 * Saves data-sync tasks into the shared XpoTaskManager, through the handler and through form
 * parameters, then runs, forces, reads, duplicates and deletes them. Results are checked in two
 * ways: through the returned messages and error lists, and through marker files in each task's
 * cache directory. Tasks stay in the task manager until they are deleted or removed.
 */
package zalmerio.flux.middleware.rest.resources.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.util.JSONUtil;
import zalmerio.flux.middleware.administration.executers.GetDataSyncTaskBEExecuter;
import zalmerio.flux.middleware.pojo.DataSyncTaskResult;
import zalmerio.flux.middleware.pojo.enums.DataSyncTaskOperation;
import zalmerio.flux.migration.SyncLogTasksHelper;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;

/**
 * The calls of DataSyncTasksHandler and SyncLogTasksHelper on tasks of the task manager: run by
 * ids (behind the licence check), forced operations and their markers, the task for editing and
 * duplicating, delete; a task from form parameters; the retention of a remote repository.
 */
class DataSyncTasksHandlerTest
{
	@TempDir
	Path dir;

	/**
	 * Wraps the ids in the input type that the handler's bulk calls take.
	 */
	static MultipleIdsInput ids(String... ids)
	{
		MultipleIdsInput input = new MultipleIdsInput();
		input.setIds(List.of(ids));
		return input;
	}

	@Test
	void runForceEditDuplicateAndDelete() throws Exception
	{
		// Called before any task is saved, as in the other test.
		AccountsTestHome.root();
		Path repository = dir.resolve("repo");
		// The repository directory is only named, never created, so its absence later shows that
		// no sync ran.
		Path config = Files.writeString(dir.resolve("sync.xml"), "<SyncLogsConfiguration><SyncLogsRepository repositoryDirectory=\"" + repository + "\"/></SyncLogsConfiguration>");
		DataSyncTaskResult input = new DataSyncTaskResult();
		input.setName("handler task");
		input.setConfFilePath(config.toString());
		input.getScheduler().setInterval(SchedulerInterval.MINUTES);
		input.getScheduler().setEvery(30);
		DataSyncTasksHandler handler = new DataSyncTasksHandler();
		// The returned id is the key for every later lookup.
		String id = handler.saveDataSyncTask(input, null);

		// One unknown id among the ids makes the whole call fail. The real task did not run
		// either, as the missing repository shows.
		GenericResult run = handler.executeDataSyncTask(null, ids(id, "nosuch"));
		assertFalse(run.isSuccess());
		assertEquals(List.of("Could not find data sync task"), run.getErrorMessages());
		assertFalse(Files.exists(repository));

		// markers of a task that never ran
		SyncLogsTask task = (SyncLogsTask) XpoTaskManager.getInstance().getXpoTaskById(id);
		// Each forced operation succeeds on a task that has never run, and each leaves a marker
		// file in the task's cache directory.
		for (DataSyncTaskOperation operation : List.of(DataSyncTaskOperation.RECONSTRUCT_CONFIGURATION, DataSyncTaskOperation.FORCE_DATA_SYNC_CHECKSUM_MISMATCH,
				DataSyncTaskOperation.FORCE_DATA_SYNC_ALL))
			assertTrue(handler.executeForceOperations(ids(id), operation).isSuccess(), operation.name());
		for (String marker : new String[] {"recreateData", "checksumUpdate", "fullscan"})
			assertTrue(new java.io.File(task.getCacheDir(), marker).isFile(), marker);
		// With both flags set, deleteAllForceFiles removes the fullscan and checksumUpdate markers
		// but leaves recreateData.
		task.setDoFullScan(true);
		task.setChecksumUpdate(true);
		SyncLogTasksHelper.deleteAllForceFiles(task);
		assertFalse(new java.io.File(task.getCacheDir(), "fullscan").exists());
		assertFalse(new java.io.File(task.getCacheDir(), "checksumUpdate").exists());
		assertTrue(new java.io.File(task.getCacheDir(), "recreateData").exists());
		// Unknown ids are listed in the error message.
		assertEquals(List.of("Failed to complete the operation, for the below ids: [nosuch]. Please try again."),
				handler.executeForceOperations(ids("nosuch"), DataSyncTaskOperation.RECONSTRUCT_CONFIGURATION).getErrorMessages());

		// Reading without duplicate returns the stored task with its id, schedule and
		// configuration path.
		DataSyncTaskResult edit = get(id, false);
		assertEquals(id, edit.getTaskId());
		assertEquals(SchedulerInterval.MINUTES, edit.getScheduler().getInterval());
		assertEquals(30, edit.getScheduler().getEvery());
		assertEquals(config.toString(), edit.getConfFilePath());
		// A duplicate carries a suffixed name and no id, so saving it would add a new task instead
		// of replacing this one.
		DataSyncTaskResult duplicate = get(id, true);
		assertEquals("handler task - duplicated", duplicate.getName());
		assertNull(duplicate.getTaskId());
		// An unknown id is reported in the result's messages, not thrown.
		assertEquals(List.of("no task with this id was found"), get("nosuch", false).getErrorMessages());

		assertTrue(handler.deleteDataSyncTask(null, ids(id)).isSuccess());
		assertNull(XpoTaskManager.getInstance().getXpoTaskById(id));
		// A second delete of the same id fails with a message.
		assertEquals(List.of("Failed to find data sync task"), handler.deleteDataSyncTask(null, ids(id)).getErrorMessages());
	}

	static DataSyncTaskResult get(String id, boolean duplicate) throws Exception
	{
		// Runs the executer directly, without HTTP.
		GetDataSyncTaskBEExecuter executer = new GetDataSyncTaskBEExecuter();
		executer.setDataSyncTaskId(id);
		executer.setDuplicate(duplicate);
		return (DataSyncTaskResult) executer.execute();
	}

	static HttpServletRequest form(Map<String, String> parameters)
	{
		// Only getParameter answers, from the map, and it gives null for absent keys. Every other
		// method returns null, so calling a request method with a primitive return type would
		// throw NullPointerException.
		return (HttpServletRequest) Proxy.newProxyInstance(DataSyncTasksHandlerTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
	}

	@Test
	void taskFromFormAndRemoteRepositoryRetention() throws Exception
	{
		AccountsTestHome.root();
		Path config = Files.writeString(dir.resolve("sync.xml"), "<SyncLogsConfiguration/>");
		ErrorModel errors = new ErrorModel();
		// fullPath_1 carries the configuration path, and "10m" sets a ten-minute interval.
		String id = SyncLogTasksHelper.saveTask(form(Map.of("taskType", "syncLogs", "taskId", "form1", "name", "form task", "fullPath_1", config.toString(),
				"createConfiguration", "true", "schedulerInterval", "10m")), errors);
		assertEquals(0, errors.getErrorCount());
		SyncLogsTask task = (SyncLogsTask) XpoTaskManager.getInstance().getXpoTaskById(id);
		assertEquals("form task", task.getName());
		assertTrue(task.getLogsRepositoryScanConfig().isScanLogs());
		// Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
		assertEquals(600000, task.getSchedOp().getInterval());

		errors = new ErrorModel();
		// Neither a name nor a configuration path is given: both are reported and nothing is
		// stored.
		SyncLogTasksHelper.saveTask(form(Map.of("taskType", "syncLogs", "taskId", "form2")), errors);
		assertEquals(List.of("Name was not supplied", "Configurtion file was not supplied"), errors.getErrors());
		assertNull(XpoTaskManager.getInstance().getXpoTaskById("form2"));

		// a repository on another node is cleaned there: its next run gets the cleanData marker
		task.setConfig(JSONUtil.parseJSONFromString(SyncLogsConfiguration.class,
				"{\"repository\":{\"directory\":\"" + dir.resolve("repo") + "\",\"remoteAccount\":{\"id\":\"b\"}}}"));
		// The task is removed in finally, so it does not stay in the shared task manager if the
		// cleanup throws.
		try
		{
			SyncLogTasksHelper.deleteSyncLogsOldFiles();
		}
		finally
		{
			XpoTaskManager.getInstance().removeTask(id, null);
		}
		// Checked after the removal: the marker file remains in the cache directory.
		assertTrue(new java.io.File(task.getCacheDir(), "cleanData").isFile());
	}
}
