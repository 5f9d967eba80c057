/*
 * The node's job queue. Jobs wait ordered by their execution policy's priority, then their level
 * (higher first), then arrival; a job whose id is already waiting is not queued again, and one
 * whose id is running waits until that run ends. Worker threads take the first job whose preferred
 * worker is unset, unknown or themselves: a group job has its jobs queued, any other job gets a
 * new instance of the executer class named in its details, which is bound with initTask, executed
 * and disposed. Cancelling a waiting job removes it, cancelling a running one calls its executer's
 * stop.
 */
package zalmerio.eye.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioJobsManager {
	private static final Logger log = Logger.getLogger(ZalmeRioJobsManager.class);

	private static final int FINISHED_JOBS_KEPT = 100;

	private static ZalmeRioJobsManager instance;

	protected final LinkedList<ZalmeRioQueueJob> waitingJobs = new LinkedList<ZalmeRioQueueJob>();
	protected final ConcurrentHashMap<String, ZalmeRioQueueJobExecuter> runningExecuters = new ConcurrentHashMap<String, ZalmeRioQueueJobExecuter>();
	protected final ConcurrentHashMap<String, ZalmeRioQueueJob> runningJobs = new ConcurrentHashMap<String, ZalmeRioQueueJob>();
	protected final Map<String, ZalmeRioQueueJob> finishedJobs = Collections.synchronizedMap(new LinkedHashMap<String, ZalmeRioQueueJob>() {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, ZalmeRioQueueJob> eldest) {
			return size() > FINISHED_JOBS_KEPT;
		}
	});
	protected final List<Worker> workers = new ArrayList<Worker>();

	public static synchronized ZalmeRioJobsManager getInstance() {
		if (instance == null) {
			instance = new ZalmeRioJobsManager();
		}
		return instance;
	}

	/**
	 * Starts the workers (setting jobs.workers, default 2); does nothing when they already run.
	 */
	public synchronized void start() {
		if (!workers.isEmpty()) {
			return;
		}
		int count = Math.max(1, Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.workers", 2));
		for (int i = 0; i < count; i++) {
			Worker worker = new Worker("worker" + i);
			workers.add(worker);
			worker.start();
		}
		log.info("Jobs manager started with " + count + " workers");
	}

	public void addJob(ZalmeRioQueueJob job) {
		if (job == null) {
			return;
		}
		synchronized (waitingJobs) {
			for (ZalmeRioQueueJob waiting : waitingJobs) {
				if (waiting.getJobId().equals(job.getJobId())) {
					log.debug("Job " + job.getJobId() + " is already waiting");
					return;
				}
			}
			finishedJobs.remove(job.getJobId());
			int index = 0;
			while (index < waitingJobs.size() && compare(waitingJobs.get(index), job) >= 0) {
				index++;
			}
			waitingJobs.add(index, job);
			waitingJobs.notifyAll();
		}
	}

	/**
	 * Removes the job when it waits, stops its executer when it runs; false for an unknown id.
	 */
	public boolean cancelJob(String jobId) {
		synchronized (waitingJobs) {
			for (ZalmeRioQueueJob waiting : waitingJobs) {
				if (waiting.getJobId().equals(jobId)) {
					waitingJobs.remove(waiting);
					waiting.setFinished(new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "Cancelled"));
					finishedJobs.put(jobId, waiting);
					return true;
				}
			}
		}
		ZalmeRioQueueJobExecuter executer = runningExecuters.get(jobId);
		if (executer == null) {
			return false;
		}
		try {
			executer.stop();
		} catch (Exception e) {
			log.error("Failed to stop job " + jobId, e);
		}
		return true;
	}

	/**
	 * A waiting, running or recently finished job by id; null when none is known.
	 */
	public ZalmeRioQueueJob getJob(String jobId) {
		synchronized (waitingJobs) {
			for (ZalmeRioQueueJob waiting : waitingJobs) {
				if (waiting.getJobId().equals(jobId)) {
					return waiting;
				}
			}
		}
		ZalmeRioQueueJob job = runningJobs.get(jobId);
		return job != null ? job : finishedJobs.get(jobId);
	}

	private static int compare(ZalmeRioQueueJob j0, ZalmeRioQueueJob j1) {
		int p0 = j0.getExecutionPolicy() == null ? 0 : j0.getExecutionPolicy().getPriority();
		int p1 = j1.getExecutionPolicy() == null ? 0 : j1.getExecutionPolicy().getPriority();
		if (p0 != p1) {
			return Integer.compare(p0, p1);
		}
		return Integer.compare(j0.getJobLevel(), j1.getJobLevel());
	}

	protected ZalmeRioQueueJob takeJob(String workerId) throws InterruptedException {
		synchronized (waitingJobs) {
			while (true) {
				for (ZalmeRioQueueJob job : waitingJobs) {
					String preferred = job.getPreferredWorkerId();
					if (!runningJobs.containsKey(job.getJobId()) && (preferred == null || preferred.equals(workerId) || !isWorker(preferred))) {
						waitingJobs.remove(job);
						runningJobs.put(job.getJobId(), job);
						return job;
					}
				}
				waitingJobs.wait();
			}
		}
	}

	private synchronized boolean isWorker(String workerId) {
		for (Worker worker : workers) {
			if (worker.getName().equals(workerId)) {
				return true;
			}
		}
		return false;
	}

	protected void runJob(ZalmeRioQueueJob job, String workerId) {
		job.setWorkerId(workerId);
		String jobId = job.getJobId();
		if (job instanceof ZalmeRioQueueGroupJob) {
			for (ZalmeRioQueueJob child : ((ZalmeRioQueueGroupJob) job).getJobsList()) {
				addJob(child);
			}
			job.setFinished(new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS));
			finishedJobs.put(jobId, job);
			runningJobs.remove(jobId);
			return;
		}
		ZalmeRioJobTaskResponse response = null;
		ZalmeRioQueueJobExecuter executer = null;
		try {
			String executerClass = job.getDetails().getExecuterClass();
			if (executerClass == null) {
				response = new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "No executer for job type " + job.getDetails().getJobType());
				log.info(response.getMessage() + " (" + jobId + ")");
				return;
			}
			executer = (ZalmeRioQueueJobExecuter) Class.forName(executerClass).getDeclaredConstructor().newInstance();
			ZalmeRioJobTaskRequest request = new ZalmeRioJobTaskRequest();
			request.setJob(job);
			executer.initTask(request);
			runningExecuters.put(jobId, executer);
			response = executer.execute();
		} catch (Throwable e) {
			log.error("Failed to execute job " + job.getJobName() + " (" + jobId + ")", e);
			response = new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, String.valueOf(e.getMessage()));
		} finally {
			runningExecuters.remove(jobId);
			if (executer != null) {
				try {
					executer.dispose();
				} catch (Exception e) {
					log.error("Failed to dispose the executer of job " + jobId, e);
				}
			}
			job.setFinished(response);
			finishedJobs.put(jobId, job);
			runningJobs.remove(jobId);
		}
	}

	protected class Worker extends Thread {
		public Worker(String name) {
			super(name);
			setDaemon(true);
		}

		public void run() {
			while (true) {
				ZalmeRioQueueJob job;
				try {
					job = takeJob(getName());
				} catch (InterruptedException e) {
					return;
				}
				runJob(job, getName());
				synchronized (waitingJobs) {
					waitingJobs.notifyAll();
				}
			}
		}
	}
}
