/*
 * One entry of the node's running processes: what runs (type, name, description, the object and
 * its id), for whom, and its status.
 */
package zalmerio.eye.system;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;

/**
 * Its fields are filled only through createProcessInfo, and the class shows no setters.
 */
public class ZalmeRioSystemProcessInfo {
	protected String type;
	/**
	 * Serves as the key under which ZalmeRioSystemMnager stores and removes this entry; a value
	 * from its getNextId gives each entry its own key.
	 */
	protected String id;
	protected String name;
	protected String description;
	protected ZalmeRioSystemProcess process;
	protected UserContext userContext;
	protected JobStatus status;
	protected Object data;
	protected String objectType;
	protected String objectId;
	protected String objectName;
	protected String objectDescription;
	/**
	 * Set when the object is created, which is when createProcessInfo runs.
	 */
	protected long startTime = System.currentTimeMillis();

	/**
	 * Copies every argument as given, with no checks, so nulls pass through; a null id becomes the
	 * map key for the entry.
	 */
	public static ZalmeRioSystemProcessInfo createProcessInfo(String type, String id, String name, String description, ZalmeRioSystemProcess process,
			UserContext userContext, JobStatus status, Object data, String objectType, String objectId, String objectName, String objectDescription) {
		ZalmeRioSystemProcessInfo info = new ZalmeRioSystemProcessInfo();
		info.type = type;
		info.id = id;
		info.name = name;
		info.description = description;
		info.process = process;
		info.userContext = userContext;
		info.status = status;
		info.data = data;
		info.objectType = objectType;
		info.objectId = objectId;
		info.objectName = objectName;
		info.objectDescription = objectDescription;
		return info;
	}

	public String getId() {
		return id;
	}

	public ZalmeRioSystemProcess getProcess() {
		return process;
	}
}
