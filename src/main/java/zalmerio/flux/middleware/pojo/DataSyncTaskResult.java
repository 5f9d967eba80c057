/*
 * A data-sync task as the UI edits it: name, description, schedule (none unless given) and
 * either a configuration file path or an account; taskId is empty for a new task. Errors found
 * while loading it are listed in errorMessages.
 */
package zalmerio.flux.middleware.pojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

@Getter
@Setter
public class DataSyncTaskResult
{
	private String taskId;
	private String name;
	private String desc;
	private SchedulerComponent scheduler = new SchedulerComponent();
	private String confFilePath;
	private String accountId;
	private List<String> errorMessages;

	public void addErrorMessage(String message)
	{
		if (errorMessages == null)
			errorMessages = new ArrayList<String>();
		errorMessages.add(message);
	}
}
