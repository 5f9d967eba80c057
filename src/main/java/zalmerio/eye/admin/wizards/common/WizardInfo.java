/*
 * A wizard's definition, read from its JSON file: its id and name, and for a startup wizard the
 * folders where its application's logs are on a machine (the first that exists is taken; ${name}
 * stands for a system property or environment variable, ${zalmerio.root.path} for the home
 * folder) and the pattern of the log files in it.
 */
package zalmerio.eye.admin.wizards.common;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class WizardInfo {
	private String id;
	private String name;
	private List<String> logFolders = new ArrayList<String>();
	private String filePattern = "*.log";
}
