/*
 * What a sync knows of one folder of a synced directory.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

public class SyncLogsDirectoryMeta implements Serializable {
	private static final long serialVersionUID = 1L;
}
