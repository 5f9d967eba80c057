/*
 * The node's running processes (tasks ...), by id, and its messages to its users.
 */
package zalmerio.eye.system;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import zalmerio.eye.system.messages.SystemMessages;
import zalmerio.eye.system.messages.SystemMessagesConfig;

/**
 * A lazily created node-wide singleton that holds the running processes and the user messages.
 */
public class ZalmeRioSystemMnager {
	private static ZalmeRioSystemMnager instance;

	/**
	 * Starts at 0, so the first id handed out is "1". Ids are unique only within this run.
	 */
	protected final AtomicLong nextId = new AtomicLong();
	/**
	 * Kept in insertion order, so getSystemProcesses lists the oldest first. An info with an id
	 * already present replaces the earlier entry.
	 */
	protected final LinkedHashMap<String, ZalmeRioSystemProcessInfo> processes = new LinkedHashMap<String, ZalmeRioSystemProcessInfo>();
	protected final SystemMessages systemMessages = new SystemMessages();
	protected SystemMessagesConfig config;

	public static synchronized ZalmeRioSystemMnager getInstance() {
		if (instance == null)
			instance = new ZalmeRioSystemMnager();
		return instance;
	}

	/**
	 * Atomic, so it needs no lock.
	 */
	public String getNextId() {
		return String.valueOf(nextId.incrementAndGet());
	}

	public synchronized void addSystemProcess(ZalmeRioSystemProcessInfo info) {
		processes.put(info.getId(), info);
	}

	public synchronized void removedSystemProcess(ZalmeRioSystemProcessInfo info) {
		processes.remove(info.getId());
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while processes are added or
	 * removed.
	 */
	public synchronized List<ZalmeRioSystemProcessInfo> getSystemProcesses() {
		return new ArrayList<ZalmeRioSystemProcessInfo>(processes.values());
	}

	public SystemMessages getSystemMessages() {
		return systemMessages;
	}

	/** The message templates, read from the home folder on first use. */
	public synchronized SystemMessagesConfig getConfig() {
		if (config == null)
			config = new SystemMessagesConfig();
		return config;
	}
}
