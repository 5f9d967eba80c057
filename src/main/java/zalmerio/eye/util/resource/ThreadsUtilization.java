/*
 * Runs the consumers of a queue on a bounded number of threads of a named resource (e.g.
 * "searchEngine"): submit() starts the threads, waitForCompletion() waits for the queue to be
 * done, run() does both; stop() lets running consumers end early and starts no more.
 */
package zalmerio.eye.util.resource;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;

public class ThreadsUtilization {
	private static final Logger log = Logger.getLogger(ThreadsUtilization.class);

	protected String resource;
	protected int numberOfThreads;
	protected OptimizedResourceConsumersQueue queue;
	protected ResourceConsumptionInfo info;
	protected JobStatus jobStatus;
	protected String description;

	protected List<Thread> threads = new ArrayList<Thread>();
	protected List<ResourceConsumer> running = new ArrayList<ResourceConsumer>();
	protected volatile boolean stopped = false;

	public ThreadsUtilization(String resource, int numberOfThreads, OptimizedResourceConsumersQueue queue) {
		this.resource = resource;
		this.numberOfThreads = Math.max(1, numberOfThreads);
		this.queue = queue;
	}

	/**
	 * Threads allowed for a resource: the setting "<prefix.>threads.<resource>.maxThreads"
	 * (prefix optional); without it, the number of processors when perCpuDefault, else 1.
	 */
	public static int getMaxNumberOfThreads(String prefix, String resource, boolean perCpuDefault) {
		String key = (prefix == null ? "" : prefix + ".") + "threads." + resource + ".maxThreads";
		int def = perCpuDefault ? Runtime.getRuntime().availableProcessors() : 1;
		int threads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(key, def);
		return threads > 0 ? threads : def;
	}

	public synchronized void submit() {
		for (int i = 0; i < numberOfThreads; i++) {
			Thread thread = new Thread(this::work, resource + "-" + (description == null ? "" : description + "-") + i);
			thread.setDaemon(true);
			threads.add(thread);
			thread.start();
		}
	}

	protected void work() {
		while (!stopped) {
			ResourceConsumer consumer = queue.poll();
			if (consumer == null) {
				return;
			}
			synchronized (running) {
				running.add(consumer);
			}
			boolean success = false;
			try {
				consumer.consume(info);
				success = true;
			} catch (Throwable e) {
				log.error("Consumer of " + resource + " failed", e);
			} finally {
				synchronized (running) {
					running.remove(consumer);
				}
				if (info != null) {
					info.consumerCompleted(success);
				}
			}
		}
	}

	public void waitForCompletion() {
		List<Thread> toJoin;
		synchronized (this) {
			toJoin = new ArrayList<Thread>(threads);
		}
		for (Thread thread : toJoin) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Runs all consumers and returns when they are done. */
	public void run() {
		submit();
		waitForCompletion();
	}

	public void stop() {
		stopped = true;
		synchronized (running) {
			for (ResourceConsumer consumer : running) {
				consumer.stop();
			}
		}
	}

	/** The consumers not started yet. */
	public List<ResourceConsumer> getAwaitingConsumers() {
		return queue.getConsumers();
	}

	public ResourceConsumptionInfo getInfo() {
		return info;
	}

	public void setInfo(ResourceConsumptionInfo info) {
		this.info = info;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
