/*
 * The configuration of one view of a model: its columns and its actions. The views of a model
 * are read from conf/resources/views/<model name>.json, a JSON object keyed by the view type in
 * lower case ("table", "list", "tree", "slidingtree" ...).
 */
package zalmerio.middleware.bl.commons.view;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;

public class ViewConfiguration
{
	public static final String VIEWS_DIR = "views/";

	private List<Object> columns;
	private Action[] tableActionResponses;
	private List<Action> itemActionResponses;

	/**
	 * Read anew at each call, so a view may change the actions it gets; an empty configuration
	 * when the model or the view type has none.
	 */
	public static ViewConfiguration load(String modelName, String viewType) throws Exception
	{
		ModelConfigurationManager manager = ModelConfigurationManager.getInstance();
		File file = manager.getResourceFile(VIEWS_DIR + modelName + ".json");
		if (modelName != null && file.isFile())
		{
			Map<String, ViewConfiguration> views = ModelConfigurationManager.getMapper().readValue(file, new TypeReference<Map<String, ViewConfiguration>>() {});
			ViewConfiguration conf = views.get(viewType.toLowerCase());
			if (conf != null)
				return conf;
		}
		return new ViewConfiguration();
	}

	public List<Object> getColumns()
	{
		return columns;
	}

	public void setColumns(List<Object> columns)
	{
		this.columns = columns;
	}

	public Action[] getTableActionResponses()
	{
		return tableActionResponses;
	}

	public void setTableActionResponses(Action[] tableActionResponses)
	{
		this.tableActionResponses = tableActionResponses;
	}

	public List<Action> getItemActionResponses()
	{
		return itemActionResponses;
	}

	public void setItemActionResponses(List<Action> itemActionResponses)
	{
		this.itemActionResponses = itemActionResponses;
	}
}
