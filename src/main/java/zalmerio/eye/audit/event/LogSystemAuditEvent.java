/*
 * An audit record about a log (a search, a change): level, user, action, category, module and text,
 * with the log it concerns (may be null).
 */
package zalmerio.eye.audit.event;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.site.UserContext;

public class LogSystemAuditEvent {
	protected int level;
	protected UserContext userContext;
	protected String action;
	protected String category;
	protected String module;
	protected String message;
	protected LinearBrowsingManager lbm;

	public LogSystemAuditEvent(int level, UserContext userContext, String action, String category, String module, String message, LinearBrowsingManager lbm) {
		this.level = level;
		this.userContext = userContext;
		this.action = action;
		this.category = category;
		this.module = module;
		this.message = message;
		this.lbm = lbm;
	}

	public int getLevel() {
		return level;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public String getAction() {
		return action;
	}

	public String getCategory() {
		return category;
	}

	public String getModule() {
		return module;
	}

	/**
	 * The text, with the log's name and id when there is a log.
	 */
	public String getMessage() {
		return lbm == null ? message : message + " (log " + lbm.getName() + ", " + lbm.getId() + ")";
	}
}
