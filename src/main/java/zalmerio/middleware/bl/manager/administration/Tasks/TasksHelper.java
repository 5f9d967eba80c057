/*
 * The node's tasks as models for the task lists: each task is converted by the model converter
 * class it names, or, when it names none, into a plain TaskModel. A filter type keeps the tasks of
 * that type only.
 */
package zalmerio.middleware.bl.manager.administration.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;

public class TasksHelper
{
	private static final Logger log = Logger.getLogger(TasksHelper.class);

	private final Map<String, XpoTaskModelConverter> converters = new HashMap<String, XpoTaskModelConverter>();

	@SuppressWarnings("unchecked")
	public List<TaskModel> buildModel(UserContext userContext, String filterType)
	{
		List<TaskModel> result = new ArrayList<TaskModel>();
		for (XpoTask task : (List<XpoTask>) XpoTaskManager.getInstance().getXpoTasksByFilter(null, userContext))
		{
			if (StringUtil.isNotEmpty(filterType) && !filterType.equalsIgnoreCase(task.getType()))
				continue;
			result.add(convert(task));
		}
		return result;
	}

	protected TaskModel convert(XpoTask task)
	{
		String className = task.getModelConverterClass();
		if (className != null)
		{
			try
			{
				XpoTaskModelConverter converter = converters.get(className);
				if (converter == null)
				{
					converter = (XpoTaskModelConverter) Class.forName(className).getDeclaredConstructor().newInstance();
					converters.put(className, converter);
				}
				TaskModel model = converter.convert(task);
				// the lists' Type column: a converter that sets no type gets the task's own
				if (model != null && model.getType() == null)
					model.setType(task.getType());
				return model;
			}
			catch (Exception e)
			{
				log.warn("Failed to convert task " + task.getId() + " by " + className + " (" + e + "); listed plainly");
			}
		}
		TaskModel model = new TaskModel();
		model.setId(task.getId());
		model.setName(task.getName());
		model.setDescription(task.getDescription());
		model.setType(task.getType());
		return model;
	}

	/** The roles of the listed tasks' actions: the node gives no task action to a role of its own. */
	public Map<String, PermissionRole[]> getRoles()
	{
		return new HashMap<String, PermissionRole[]>();
	}
}
