/*
 * A piece of work run by a ThreadsUtilization pool on one of its threads (a log search, a node
 * sync runner); it reports what it did into the pool's ResourceConsumptionInfo.
 */
package zalmerio.eye.util.resource;

public interface ResourceConsumer {

	/**
	 * Does the work; info is the pool's shared consumption info (may be null).
	 */
	public void consume(ResourceConsumptionInfo info) throws Exception;

	/**
	 * Asks running work to end early.
	 */
	public void stop();
}
