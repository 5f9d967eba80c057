/*
 * Runs the tasks on their schedules: each active schedule with an interval runs the schedule's
 * job (ActionJob) for the task id every interval ms, one run at a time.
 */
package zalmerio.eye.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.XpoTask;

/**
 * Its single instance comes from getInstance, and the methods that change the scheduled map are
 * synchronized on it.
 */
public class XpoScheduler {
	private static final Logger log = Logger.getLogger(XpoScheduler.class);

	private static XpoScheduler instance;

	/**
	 * Two daemon threads, all named "scheduler", so they never keep the JVM alive. With a fixed
	 * delay, each schedule's next run waits for its previous run to end, but two schedules of one
	 * task can still run at the same time.
	 */
	protected final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread thread = new Thread(r, "scheduler");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Maps a task id to the futures of all its schedules; a task gets an entry only if at least
	 * one of its schedules was started.
	 */
	protected final HashMap<String, List<ScheduledFuture<?>>> scheduled = new HashMap<String, List<ScheduledFuture<?>>>();

	public static synchronized XpoScheduler getInstance() {
		if (instance == null)
			instance = new XpoScheduler();
		return instance;
	}

	/** (Re)schedules the task by its schedule; a task without an active one is only unscheduled. */
	public synchronized void schedule(XpoTask task) {
		// Unscheduling first means calling schedule again replaces the task's old runs instead of
		// adding more.
		unschedule(task.getId());
		XpoScheduledOperation schedOp = task.getSchedOp();
		if (schedOp == null)
			return;
		List<XpoScheduledOperation> ops = new ArrayList<XpoScheduledOperation>();
		if (schedOp instanceof MultiScheduledOperation)
			ops.addAll(((MultiScheduledOperation) schedOp).getSchedOps());
		else
			ops.add(schedOp);
		List<ScheduledFuture<?>> futures = new ArrayList<ScheduledFuture<?>>();
		for (XpoScheduledOperation op : ops) {
			if (!op.isActive() || op.getInterval() <= 0)
				continue;
			// For example, a startTime 5000 ms ahead gives a first run after 5000 ms; a startTime
			// already past gives 0.
			long delay = op.getStartTime() > 0 ? Math.max(0, op.getStartTime() - System.currentTimeMillis()) : 0;
			String id = task.getId();
			// The job class is captured now, so a later change to the schedule takes effect only
			// when the task is scheduled again.
			Class jobClass = op.getDetails().getJobClass();
			futures.add(executor.scheduleWithFixedDelay(() -> runJob(jobClass, id), delay, op.getInterval(), TimeUnit.MILLISECONDS));
		}
		if (!futures.isEmpty()) {
			scheduled.put(task.getId(), futures);
			log.info("Scheduled task " + task.getName() + " (" + task.getId() + ")");
		}
	}

	/**
	 * The job class must be ActionJob or a subclass with a no-argument constructor; anything else
	 * fails here and is logged. Throwable is caught because an exception escaping the runnable
	 * would stop all of that schedule's later runs.
	 */
	protected void runJob(Class jobClass, String taskId) {
		try {
			((ActionJob) jobClass.getDeclaredConstructor().newInstance()).execute(taskId);
		} catch (Throwable e) {
			log.error("Failed to run the scheduled job of task " + taskId, e);
		}
	}

	public synchronized void unschedule(String taskId) {
		// With cancel(false), a run already in progress finishes, but no later run starts.
		List<ScheduledFuture<?>> futures = scheduled.remove(taskId);
		if (futures != null)
			for (ScheduledFuture<?> future : futures)
				future.cancel(false);
	}
}
