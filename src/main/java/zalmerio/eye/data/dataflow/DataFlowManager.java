/*
 * The data flows of the node and the component types they are made of. A flow is defined by a
 * JSON file conf/dataflow/<id>.json of the home folder, read at start and on reload:
 *   {"components": [ {"component": {"name": "<type>", …its configuration…}, "children": [ … ]} ]}
 * Each top-level entry is a branch; "children" are the components after it. A flow is built
 * anew (its components set up) each time it is asked for, so runs share no state.
 */
package zalmerio.eye.data.dataflow;

import com.zalmerio.plugins.common.interfaces.dataflow.BasicDataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowEventExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowTriggerContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DefaultDataFlowSandBoxContext;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.impl.clone.DefaultDataFlowEventCloner;
import zalmerio.eye.data.dataflow.impl.context.logging.DefaultDataFlowLoggingContext;
import zalmerio.eye.data.dataflow.impl.transformers.javascript.DataFlowScriptTransformer;
import zalmerio.eye.media.AccountRefDataFlowTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class DataFlowManager
{
	private static final Logger log = Logger.getLogger(DataFlowManager.class);

	public static final String DATA_FLOWS_DIR = "conf/dataflow/";

	private static DataFlowManager instance;

	private final Map<String, Supplier<TransformDataFlowComponent>> componentTypes = new ConcurrentHashMap<>();
	private volatile Map<String, JSONObject> flowsConfigurations = new TreeMap<>();

	private DataFlowManager()
	{
		componentTypes.put("javascript", DataFlowScriptTransformer::new);
		componentTypes.put("accountRef", AccountRefDataFlowTransformer::new);
	}

	public static synchronized DataFlowManager getInstance()
	{
		if (instance == null)
		{
			instance = new DataFlowManager();
			instance.reload();
		}
		return instance;
	}

	/**
	 * Whether forwarded data passes through data flows (setting dataflow.enabled, default false).
	 */
	public static boolean isEnabled()
	{
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataflow.enabled", false);
	}

	/**
	 * Reads the flows' files again; a file that is not a JSON object is logged and left out.
	 */
	public void reload()
	{
		Map<String, JSONObject> flows = new TreeMap<>();
		File[] files = new File(Configuration.ZALMERIO_ROOT_PATH + DATA_FLOWS_DIR).listFiles((dir, name) -> name.endsWith(".json"));
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				try
				{
					flows.put(file.getName().substring(0, file.getName().length() - ".json".length()), ZalmerioUtil.parseJson(Files.readString(file.toPath()), "the data flow " + file));
				}
				catch (Exception e)
				{
					log.error("Could not load the data flow " + file, e);
				}
			}
		}
		flowsConfigurations = flows;
		log.info("Loaded the data flows " + flows.keySet());
	}

	public java.util.Set<String> getDataFlowIds()
	{
		return flowsConfigurations.keySet();
	}

	/**
	 * The flow of the id, set up for a run; null when there is no such flow or it can't be set up.
	 */
	public DataFlow getDataFlowById(String id)
	{
		JSONObject configuration = flowsConfigurations.get(id);
		if (configuration == null)
		{
			log.warn("No data flow " + id);
			return null;
		}
		return createDataFlow(configuration);
	}

	/**
	 * The flow of the configuration, set up for a run; null when one of its components can't be
	 * set up.
	 */
	public DataFlow createDataFlow(JSONObject configuration)
	{
		BasicDataFlow flow = new BasicDataFlow();
		Object components = configuration.get("components");
		if (components instanceof JSONArray list)
		{
			for (Object json : list)
			{
				DataFlowTreeComponent component = json instanceof JSONObject ? createDataFlowTreeComponent((JSONObject) json) : null;
				if (component == null)
				{
					log.error("Data flow not created, one of its components was not set up: " + json);
					return null;
				}
				flow.addFlowTreeComponent(component);
			}
		}
		return flow;
	}

	/**
	 * The component of {"component": {"name": …}} with the components of its "children" after it;
	 * null when the type is unknown or a component's init fails.
	 */
	public DataFlowTreeComponent createDataFlowTreeComponent(JSONObject json)
	{
		Object conf = json.get("component");
		if (!(conf instanceof JSONObject componentConf))
		{
			log.error("No component configuration in " + json);
			return null;
		}
		Supplier<TransformDataFlowComponent> type = componentTypes.get(String.valueOf(componentConf.get("name")));
		if (type == null)
		{
			log.error("Unknown data flow component type " + componentConf.get("name"));
			return null;
		}
		TransformDataFlowComponent component = type.get();
		if (!component.init(new DataFlowComponentInitRequest(componentConf, createInitContext())).isOK())
		{
			log.error("Data flow component " + componentConf.get("name") + " was not set up");
			return null;
		}
		DataFlowTreeComponent treeComponent = new DataFlowTreeComponent(component);
		Object children = json.get("children");
		if (children instanceof JSONArray list)
		{
			for (Object child : list)
			{
				DataFlowTreeComponent childComponent = child instanceof JSONObject ? createDataFlowTreeComponent((JSONObject) child) : null;
				if (childComponent == null)
					return null;
				treeComponent.addChild(childComponent);
			}
		}
		return treeComponent;
	}

	private static DataFlowContext createInitContext()
	{
		DataFlowContext context = new DataFlowContext();
		context.setDataExtractor(new DefaultDataFlowEventExtractor());
		context.setTriggerContext(new DefaultDataFlowTriggerContext());
		context.setSandBox(new DefaultDataFlowSandBoxContext());
		context.setLoggingContext(new DefaultDataFlowLoggingContext());
		context.setEventCloner(new DefaultDataFlowEventCloner());
		return context;
	}
}
