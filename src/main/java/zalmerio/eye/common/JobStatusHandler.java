/*
 * The running work behind a JobStatus: it answers the status text and progress (position out of a
 * total size, or a percentage 0..100) while the job runs.
 */
package zalmerio.eye.common;

public interface JobStatusHandler {

	public String getCurrentStatus();

	public long getPosition();

	public long getTotalSize();

	public double getPrecentPosition();
}
