/*
 * The node's running processes (tasks ...), by id.
 */
package zalmerio.eye.system;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ZalmeRioSystemMnager {
	private static ZalmeRioSystemMnager instance;

	protected final AtomicLong nextId = new AtomicLong();
	protected final LinkedHashMap<String, ZalmeRioSystemProcessInfo> processes = new LinkedHashMap<String, ZalmeRioSystemProcessInfo>();

	public static synchronized ZalmeRioSystemMnager getInstance() {
		if (instance == null)
			instance = new ZalmeRioSystemMnager();
		return instance;
	}

	public String getNextId() {
		return String.valueOf(nextId.incrementAndGet());
	}

	public synchronized void addSystemProcess(ZalmeRioSystemProcessInfo info) {
		processes.put(info.getId(), info);
	}

	public synchronized void removedSystemProcess(ZalmeRioSystemProcessInfo info) {
		processes.remove(info.getId());
	}

	public synchronized List<ZalmeRioSystemProcessInfo> getSystemProcesses() {
		return new ArrayList<ZalmeRioSystemProcessInfo>(processes.values());
	}
}
