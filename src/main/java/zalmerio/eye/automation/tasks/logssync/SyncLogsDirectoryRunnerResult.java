/*
 * The queue between a directory walk (SyncLogsDirectoryRunner, which adds file results) and the
 * node runner, which takes them and writes them to the repository. Its bytes are bounded
 * (maxSize): an add waits up to maxWaitTime ms for room, then times out. It also collects the
 * files seen by the walk, its errors, and whether the walk is completed or canceled.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class SyncLogsDirectoryRunnerResult {
	protected long maxSize = 50L * 1024L * 1024L;
	protected long maxWaitTime = 5L * 60L * 1000L;
	protected boolean serialInsertEnabled = false;
	protected long serialId = 0;
	protected long size = 0;
	protected final LinkedList<SyncLogsFileResult> queue = new LinkedList<SyncLogsFileResult>();
	protected final HashSet<String> usingFiles = new HashSet<String>();
	protected final List<String> errors = new ArrayList<String>();
	protected volatile boolean completed = false;
	protected volatile boolean canceled = false;
	protected boolean addDeletedToQueue = true;

	public synchronized void addFileResult(SyncLogsFileResult fileResult, boolean useSerialId) throws TimeoutException {
		long length = fileResult.getData() == null ? 0 : fileResult.getData().length;
		long deadline = System.currentTimeMillis() + maxWaitTime;
		// one result larger than the queue still goes in once the queue is empty
		while (size > 0 && size + length > maxSize && !canceled) {
			long wait = deadline - System.currentTimeMillis();
			if (wait <= 0)
				throw new TimeoutException("No room in the sync queue after " + maxWaitTime + " ms");
			try {
				wait(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TimeoutException("Interrupted while waiting for room in the sync queue");
			}
		}
		if (useSerialId || serialInsertEnabled)
			fileResult.setSerialId(++serialId);
		queue.add(fileResult);
		size += length;
		notifyAll();
	}

	/** The next result, waiting up to timeout ms; null when none came (see isDone). */
	public synchronized SyncLogsFileResult poll(long timeout) throws InterruptedException {
		if (queue.isEmpty() && !completed)
			wait(timeout);
		SyncLogsFileResult fileResult = queue.poll();
		if (fileResult != null) {
			size -= fileResult.getData() == null ? 0 : fileResult.getData().length;
			notifyAll();
		}
		return fileResult;
	}

	/** Whether the walk is over and all its results were taken. */
	public synchronized boolean isDone() {
		return completed && queue.isEmpty();
	}

	public synchronized void addUsedFile(String path) {
		usingFiles.add(path);
	}

	public synchronized HashSet<String> getUsingFiles() {
		return new HashSet<String>(usingFiles);
	}

	public synchronized void addError(String error) {
		errors.add(error);
	}

	public synchronized List<String> getErrors() {
		return new ArrayList<String>(errors);
	}

	public synchronized void setCompleted(boolean completed) {
		this.completed = completed;
		notifyAll();
	}

	public boolean isCompleted() {
		return completed;
	}

	public synchronized void setCanceled(boolean canceled) {
		this.canceled = canceled;
		notifyAll();
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isAddDeletedToQueue() {
		return addDeletedToQueue;
	}

	public void setAddDeletedToQueue(boolean addDeletedToQueue) {
		this.addDeletedToQueue = addDeletedToQueue;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void setMaxWaitTime(long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	public void setSerialInsertEnabled(boolean serialInsertEnabled) {
		this.serialInsertEnabled = serialInsertEnabled;
	}

	public synchronized void dispose() {
		queue.clear();
		size = 0;
		notifyAll();
	}
}
