/*
 * The tasks of the node, by id and by name.
 */
package zalmerio.eye.automation.tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XpoTaskManager
{
	private static XpoTaskManager instance;

	private final Map<String, XpoTask> tasks = new ConcurrentHashMap<>();

	public static synchronized XpoTaskManager getInstance()
	{
		if (instance == null)
			instance = new XpoTaskManager();
		return instance;
	}

	public XpoTask getXpoTaskById(String id)
	{
		return id == null ? null : tasks.get(id);
	}

	public XpoTask getXpoTaskByName(String name)
	{
		return tasks.values().stream().filter(t -> t.getName() != null && t.getName().equals(name)).findFirst().orElse(null);
	}
}
