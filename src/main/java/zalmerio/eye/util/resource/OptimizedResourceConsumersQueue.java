/*
 * The consumers waiting for a thread of a ThreadsUtilization pool, taken in the order they were
 * pushed.
 */
package zalmerio.eye.util.resource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OptimizedResourceConsumersQueue {
	protected LinkedList<ResourceConsumer> consumers = new LinkedList<ResourceConsumer>();

	public synchronized void push(ResourceConsumer consumer) {
		consumers.add(consumer);
	}

	/** The next consumer, or null when none waits. */
	public synchronized ResourceConsumer poll() {
		return consumers.poll();
	}

	public synchronized int size() {
		return consumers.size();
	}

	public synchronized List<ResourceConsumer> getConsumers() {
		return new ArrayList<ResourceConsumer>(consumers);
	}

	public synchronized void clear() {
		consumers.clear();
	}
}
