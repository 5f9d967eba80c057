/*
 * Checks, through one shared run counter, four behaviours of XpoTaskManager: it runs a scheduled
 * task, it reloads that task from its store with the same id and interval, it starts a task with
 * no start time at once, and it leaves a tasks file it cannot parse untouched. Each test first
 * sets the program root through AccountsTestHome. The tests that add a task also remove it at the
 * end.
 */
package zalmerio.eye.automation.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/**
 * A task added to the task manager runs on its schedule, and is kept (with its schedule) when
 * the manager is read again from its store, as at a restart.
 */
class XpoTaskManagerTest
{
	/**
	 * Static, so every CountingTask counts into the same number, whichever manager instance runs
	 * it; the tests compare against its value before and after.
	 */
	static final AtomicInteger runs = new AtomicInteger();

	public static class CountingTask extends XpoTask
	{
		@Override
		public void execute()
		{
			runs.incrementAndGet();
		}

		@Override
		public String getType()
		{
			return "counting";
		}
	}

	@Test
	void scheduledTaskRunsAndIsKeptAcrossRestart() throws Exception
	{
		AccountsTestHome.root();
		CountingTask task = new CountingTask();
		task.setName("counter");
		XpoScheduledOperation schedOp = new XpoScheduledOperation();
		// At a 100 ms interval, two runs fit well inside the 10-second limit of waitForRuns.
		schedOp.setInterval(100);
		task.setSchedOp(schedOp);
		XpoTaskManager.getInstance().addXpoTask(task, null);
		waitForRuns(2);

		// init() reads the store again, so the task found by name is a new object that only shares
		// the id and interval of the one added.
		XpoTaskManager restarted = XpoTaskManager.init();
		XpoTask loaded = restarted.getXpoTaskByName("counter");
		assertNotSame(task, loaded);
		assertEquals(task.getId(), loaded.getId());
		assertEquals(100, loaded.getSchedOp().getInterval());
		int before = runs.get();
		// Two more runs after the reload show that the reloaded task is scheduled as well.
		waitForRuns(before + 2);
		restarted.removeTask(loaded.getId(), null);
	}

	@Test
	void taskWithoutStartTimeRunsAtOnce() throws Exception
	{
		AccountsTestHome.root();
		CountingTask task = new CountingTask();
		task.setName("hourly");
		XpoScheduledOperation schedOp = new XpoScheduledOperation();
		// At a one-hour interval, only a run at start can raise the count within ten seconds.
		schedOp.setInterval(3600000);
		task.setSchedOp(schedOp);
		int before = runs.get();
		XpoTaskManager.getInstance().addXpoTask(task, null);
		try
		{
			waitForRuns(before + 1);
		}
		finally
		{
			XpoTaskManager.getInstance().removeTask(task.getId(), null);
		}
	}

	@Test
	void tasksFileThatCannotBeReadIsNotOverwritten() throws Exception
	{
		Path file = Path.of(AccountsTestHome.root(), XpoTaskManager.TASKS_FILE);
		Files.createDirectories(file.getParent());
		// The text is cut off inside a tag, so it cannot be parsed as tasks.
		String cut = "<XpoTasks><XpoTask name=\"kept\"";
		Files.writeString(file, cut);
		try
		{
			CountingTask task = new CountingTask();
			task.setName("new");
			assertThrows(IllegalStateException.class, () -> XpoTaskManager.init().addXpoTask(task, null));
			// The file must still hold exactly the cut text after the failed add.
			assertEquals(cut, Files.readString(file));
		}
		finally
		{
			Files.delete(file);
			// Calls init() again after the broken file is deleted, so the store is read once more
			// without it.
			XpoTaskManager.init();
		}
	}

	static void waitForRuns(int count) throws InterruptedException
	{
		// Polls every 20 ms for up to 10 seconds, then asserts, so a timeout fails with the count
		// reached in its message.
		long end = System.currentTimeMillis() + 10000;
		while (runs.get() < count && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(runs.get() >= count, "runs: " + runs.get());
	}
}
