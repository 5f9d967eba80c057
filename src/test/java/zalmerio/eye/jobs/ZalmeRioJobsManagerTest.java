/*
 * Tests the singleton job manager by queuing jobs whose executer records each job id in the shared
 * ran list when its run starts, then polling getJob until a job reports finished. The started
 * latch lets the first test wait until both block jobs are inside execute before it queues more
 * work and cancels them. Both tests share the manager and the static list, so each asserts only on
 * ids the other never uses.
 */
package zalmerio.eye.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

class ZalmeRioJobsManagerTest {
	/**
	 * Synchronized because execute appends from the job threads while the test thread reads it.
	 */
	static final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counted down once by each block job, so await succeeds only after block0 and block1 have
	 * both entered execute.
	 */
	static final CountDownLatch started = new CountDownLatch(2);

	/** Records its job id; the "block" jobs run until they are stopped, "slow" runs 300 ms. */
	public static class RecordingExecuter extends ZalmeRioQueueJobExecuter {
		/**
		 * Volatile so that a stop() made on another thread is seen by the polling loop below.
		 */
		volatile boolean stopped;

		public ZalmeRioJobTaskResponse execute() throws Exception {
			// Recorded before any branch, so an id shows up as soon as its run begins; the second
			// test spins on this.
			ran.add(job.getJobId());
			if (job.getJobId().startsWith("block")) {
				started.countDown();
				while (!stopped) {
					Thread.sleep(10);
				}
				return new ZalmeRioJobTaskResponse(2, "stopped");
			}
			if (job.getJobId().equals("slow")) {
				Thread.sleep(300);
				// Written only after the pause, so the order of entries shows whether a second
				// slow run began before the first ended.
				ran.add("slow end");
			}
			return new ZalmeRioJobTaskResponse(1);
		}

		public void stop() {
			stopped = true;
		}
	}

	static ZalmeRioQueueJob job(String id) {
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(id, "test", "Test " + id);
		details.setExecuterClass(RecordingExecuter.class.getName());
		return new ZalmeRioQueueJob(details);
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, and returns the job registered under the
	 * id once it is finished.
	 */
	static ZalmeRioQueueJob waitFor(String id) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ZalmeRioQueueJob job = ZalmeRioJobsManager.getInstance().getJob(id);
			if (job != null && job.isFinished()) {
				return job;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("job " + id + " did not finish");
	}

	@Test
	void runsQueuedJobsOnceAndStopsCancelledOnes() throws Exception {
		ZalmeRioJobsManager manager = ZalmeRioJobsManager.getInstance();
		manager.start();
		manager.addJob(job("block0"));
		manager.addJob(job("block1"));
		assertTrue(started.await(5, TimeUnit.SECONDS));

		// The test goes on after this call, so adding null must not throw.
		manager.addJob(null);
		manager.addJob(job("twice"));
		// The same id is queued twice; the last assertion expects a single run.
		manager.addJob(job("twice"));
		ZalmeRioQueueGroupJob group = new ZalmeRioQueueGroupJob(new ZalmeRioQueueJobDetails("group", "test", "Group"));
		group.setJobsList(new ArrayList<ZalmeRioQueueJob>(List.of(job("child1"), job("child2"))));
		manager.addJob(group);
		// A running job is cancelled with true, and its executer then ends with code 2 and the
		// message checked below.
		assertTrue(manager.cancelJob("block0"));
		assertTrue(manager.cancelJob("block1"));

		assertEquals("stopped", waitFor("block0").getResponse().getMessage());
		assertEquals(1, waitFor("twice").getResponse().getCode());
		assertEquals(1, waitFor("child1").getResponse().getCode());
		assertEquals(1, waitFor("child2").getResponse().getCode());
		assertEquals(1, Collections.frequency(ran, "twice"));
	}

	@Test
	void runsAJobQueuedWhileItsIdRunsAfterThatRun() throws Exception {
		ZalmeRioJobsManager manager = ZalmeRioJobsManager.getInstance();
		manager.start();
		manager.addJob(job("slow"));
		while (!ran.contains("slow")) {
			Thread.sleep(10);
		}
		manager.addJob(job("slow"));
		waitFor("slow");
		// The second slow job is neither dropped nor run beside the first: it starts only after
		// slow end.
		assertEquals(List.of("slow", "slow end", "slow", "slow end"), ran.stream().filter(id -> id.startsWith("slow")).toList());
	}
}
