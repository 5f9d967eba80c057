/*
 * Base for upgrade steps: it supplies a logger and a free-text details field, and leaves name and
 * run to subclasses.
 */
package zalmerio.eye.admin.upgrade;

import org.apache.log4j.Logger;

public abstract class AbstractUpgradeActionStep implements UpgradeActionStep {

	/**
	 * The logger is named after the concrete subclass at runtime, not after this abstract class.
	 */
	protected Logger log=Logger.getLogger(getClass());
	protected String details;
	
	public abstract String name();
	public abstract void run();
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	

}
