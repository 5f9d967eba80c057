/*
 * Answers a form: loads the form file of path (conf/resources/, or a plugin's form as a resource
 * path), runs the data executer when one is set (initialising it with this call when it was not)
 * and fills the form's fields with the values of its result.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.LinkedHashMap;
import java.util.Map;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;

public class FormBEExecuter extends BEExecuter
{
	protected String path;
	protected BEExecuter dataExecuter;
	/** What the data executer returned. */
	protected Object formData;

	public FormBEExecuter()
	{
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		Form form = loadFile(path, Form.class, isResourcePath);
		if (dataExecuter != null)
		{
			if (!dataExecuter.isInitialized())
				dataExecuter.init(request);
			formData = dataExecuter.execute();
		}
		Map<String, Object> values = getFormValues(form);
		form.updateAllFieldValues(values);
		return form;
	}

	/**
	 * The values of the data executer's result by property name; null without a result.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getFormValues(Form form) throws Exception
	{
		if (formData == null)
			return null;
		if (formData instanceof Map)
			return new LinkedHashMap<String, Object>((Map<String, Object>) formData);
		return ModelConfigurationManager.getMapper().convertValue(formData, Map.class);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setDataExecuter(BEExecuter dataExecuter)
	{
		this.dataExecuter = dataExecuter;
	}

	/**
	 * The form file of a type in a folder, e.g. ("administration/accounts/type/", "ssh").
	 */
	protected String getFormPath(String relDir, String type)
	{
		return relDir + type + ".json";
	}

	/**
	 * The plugin's form of the module when the type names a plugin; else the form file of the type.
	 */
	protected String getFormPath(ZalmeRioModuleType moduleType, String relDir, String type) throws Exception
	{
		PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(type);
		if (pluginKey != null)
			return getPluginFormPath(moduleType, pluginKey);
		return getFormPath(relDir, type);
	}

	protected String getPluginFormPath(ZalmeRioModuleType moduleType, PluginKey pluginKey) throws Exception
	{
		String formPath = PluginManager.getInstance().getPluginFormPath(moduleType, pluginKey);
		setResourcePath(true);
		return formPath;
	}
}
