/*
 * Base of the builders that make queue jobs: the settings every job takes (user, level, CPU limit,
 * group, the store's last data id) and the helpers that put them on a built job.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public abstract class ZalmeRioJobBuilder {
	protected ZalmerioUser user;
	protected int level = 0;
	protected double cpuLimit = -1;
	protected String groupId;
	protected long storeDataLastId = -1;

	public abstract ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception;

	public ZalmerioUser getUser() {
		return user;
	}

	public void setUser(ZalmerioUser user) {
		this.user = user;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public long getStoreDataLastId() {
		return storeDataLastId;
	}

	public void setStoreDataLastId(long storeDataLastId) {
		this.storeDataLastId = storeDataLastId;
	}

	/**
	 * Names the log the job works on in its details.
	 */
	protected void updateDetailsWithLog(ZalmeRioQueueJobDetails details, String logId) {
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
		details.setObjectName(logInfo != null ? logInfo.getLbmName() : logId);
	}

	/**
	 * Gives the job this builder's user and CPU limit, and its level when positive.
	 */
	protected void updateJobDefaults(ZalmeRioQueueJob job) {
		job.setUser(user);
		job.setCpuLimit(cpuLimit);
		if (level > 0) {
			job.setJobLevel(level);
		}
	}
}
