/*
 * An application found on this machine by a startup wizard: the wizard's id and name, the folder
 * of its logs here and their file pattern, and whether its configuration is to be created.
 */
package zalmerio.eye.site.startup;

import zalmerio.eye.admin.wizards.common.WizardInfo;

public class StartupApplication {
	protected String id;
	protected String name;
	protected String logFolder;
	protected String filePattern;
	protected boolean selected = false;

	public StartupApplication(WizardInfo wizard, String logFolder) {
		this.id = wizard.getId();
		this.name = wizard.getName();
		this.filePattern = wizard.getFilePattern();
		this.logFolder = logFolder;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLogFolder() {
		return logFolder;
	}

	public String getFilePattern() {
		return filePattern;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
