/*
 * What the consumers of one ThreadsUtilization pool share and report: subclasses hold the
 * results of the kind of work the pool runs.
 */
package zalmerio.eye.util.resource;

public class ResourceConsumptionInfo {
	protected int consumed = 0;
	protected int failed = 0;

	public synchronized void consumerCompleted(boolean success) {
		if (success) {
			consumed++;
		} else {
			failed++;
		}
	}
}
