/*
 * The node's tasks by id: kept in conf/tasks/xpoTasks.xml of the home folder (rewritten on every
 * change) and put on the scheduler by their schedule. It also knows which tasks are running
 * (register / unRegister), so one task does not run twice at once.
 */
package zalmerio.eye.automation.tasks;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.XpoScheduler;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Singleton holding every task of the node; the map and the running set are only touched inside
 * synchronized methods or blocks on the instance, while the scheduler calls in addXpoTask and
 * removeTask run after the lock is released.
 */
public class XpoTaskManager {
	private static final Logger log = Logger.getLogger(XpoTaskManager.class);

	public static final String TASKS_FILE = "conf/tasks/xpoTasks.xml";
	public static final String TASKS_TAG = "XpoTasks";

	/**
	 * Created lazily by getInstance and replaced as a whole by each init call.
	 */
	private static XpoTaskManager instance;

	protected final File file;
	/**
	 * Keyed by task id in load and insertion order, which save writes back; putting an existing id
	 * replaces the task but keeps its position.
	 */
	protected final LinkedHashMap<String, XpoTask> tasks = new LinkedHashMap<String, XpoTask>();
	/**
	 * Ids of tasks now running; register's add returning false is what tells a task it already
	 * runs.
	 */
	protected final HashSet<String> running = new HashSet<String>();
	/**
	 * Set when the file exists but cannot be parsed, so save then refuses to replace it with the
	 * tasks that happened to load.
	 */
	private boolean loadFailed;

	private XpoTaskManager(File file) {
		this.file = file;
	}

	public static synchronized XpoTaskManager getInstance() {
		if (instance == null)
			init();
		return instance;
	}

	public static XpoTaskManager getSingletonInstance() {
		return getInstance();
	}

	/** Reads the tasks of the current home folder and schedules them; called at start. */
	public static synchronized XpoTaskManager init() {
		// The old instance's tasks are unscheduled first, so tasks absent from the new file stay
		// off the scheduler.
		if (instance != null)
			for (XpoTask task : instance.getXpoTasks())
				XpoScheduler.getInstance().unschedule(task.getId());
		instance = new XpoTaskManager(new File(Configuration.ZALMERIO_ROOT_PATH + TASKS_FILE));
		instance.load();
		for (XpoTask task : instance.getXpoTasks())
			XpoScheduler.getInstance().schedule(task);
		return instance;
	}

	/**
	 * With no file the map stays empty and loadFailed stays false, so the first save creates the
	 * file.
	 */
	private void load() {
		if (!file.isFile())
			return;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			Document doc = XMLUtil.parseXML(in);
			for (Element elem : XMLUtil.getChildsElementsByTagName(doc.getDocumentElement(), XpoTask.XPO_TASK_TAG)) {
				Object obj = Configurator.createInstance(elem);
				if (obj instanceof XpoTask) {
					XpoTask task = (XpoTask) obj;
					task.setConfiguration(elem);
					// With a duplicate id the later element wins; elements that are not tasks are
					// skipped and vanish from the file on the next save.
					tasks.put(task.getId(), task);
				} else {
					log.error("Task " + elem.getAttribute("name") + " of class " + elem.getAttribute(Configurator.CLASS_KEY_ATT) + " can't be loaded");
				}
			}
			log.info("Loaded " + tasks.size() + " tasks from " + file);
		} catch (Exception e) {
			log.error("Failed to read the tasks " + file, e);
			loadFailed = true;
		}
	}

	private void save() {
		if (loadFailed)
			throw new IllegalStateException("The tasks " + file + " could not be read at start; not overwriting them");
		Document doc = XMLUtil.buildXml();
		Element root = doc.createElement(TASKS_TAG);
		doc.appendChild(root);
		for (XpoTask task : tasks.values())
			root.appendChild(task.getConfiguration(doc));
		try {
			file.getParentFile().mkdirs();
			File tmp = new File(file.getPath() + ".tmp");
			// Written to a temporary file and moved over the old one, so a failed write leaves the
			// previous file in place.
			Files.writeString(tmp.toPath(), XMLUtil.getXml(root, true));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			// The map has already changed by now; the caller gets the exception, and addXpoTask
			// then skips scheduling.
			throw new IllegalStateException("Failed to save the tasks " + file, e);
		}
	}

	public synchronized XpoTask getXpoTaskById(String id) {
		return id == null ? null : tasks.get(id);
	}

	public synchronized XpoTask getXpoTaskByName(String name) {
		// First match in map order; a null name never matches.
		for (XpoTask task : tasks.values())
			if (task.getName() != null && task.getName().equals(name))
				return task;
		return null;
	}

	public synchronized List<XpoTask> getXpoTasks() {
		// A copy, so callers can iterate without holding the lock.
		return new ArrayList<XpoTask>(tasks.values());
	}

	public synchronized List getXpoTasksByFilter(XpoTaskFilter filter, UserContext user) {
		List<XpoTask> list = new ArrayList<XpoTask>();
		for (XpoTask task : tasks.values())
			if (filter == null || filter.accept(task))
				list.add(task);
		return list;
	}

	/** Adds the task, or replaces the one of its id; a task without id gets a new one. */
	public void addXpoTask(XpoTask task, UserContext user) {
		synchronized (this) {
			// An empty id is treated like a missing one.
			if (task.getId() == null || task.getId().isEmpty())
				task.setId(UUID.randomUUID().toString());
			tasks.put(task.getId(), task);
			save();
		}
		XpoScheduler.getInstance().schedule(task);
	}

	public void removeTask(String id, UserContext user) {
		synchronized (this) {
			// An unknown id throws before anything is saved or unscheduled.
			if (tasks.remove(id) == null)
				throw new IllegalArgumentException("No task with id " + id);
			save();
		}
		XpoScheduler.getInstance().unschedule(id);
	}

	/** Whether the task of this id is running now. */
	public synchronized boolean isRegistered(String id) {
		return running.contains(id);
	}

	synchronized boolean register(XpoTask task) {
		// HashSet.add returns false when the id is present, e.g. a second run of id "a" is refused
		// until unRegister removes it.
		return running.add(task.getId());
	}

	synchronized void unRegister(XpoTask task) {
		running.remove(task.getId());
	}
}
