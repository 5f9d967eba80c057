/*
 * Saves a submitted form: loads the form, fills the subclass's result object with the submitted
 * values, lets the subclass save it and answers the saved object, or, with a view builder, the
 * view of it with its ids selected.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.middleware.bl.commons.data.ListDataModel;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

public abstract class SaveFormBEExecuter extends FormBEExecuter
{
	/**
	 * The submitted values by field key; when null, every field keeps the form's own value.
	 */
	protected Map<String, Object> values;

	@Override
	protected Object executeProcess() throws Exception
	{
		Object saved = saveData();
		// Without a view builder the caller gets the saved object itself.
		if (viewBuilder == null)
			return saved;
		ListDataModel listModel = new ListDataModel();
		List<Object> list = new ArrayList<Object>();
		// A null saved object gives an empty list, so the view still builds.
		if (saved != null)
			list.add(saved);
		listModel.setList(list);
		// Selected ids come from the saved object through the overload below.
		listModel.setSelectedIds(getSelectedIds(saved));
		return buildViewModel(listModel);
	}

	protected Object saveData() throws Exception
	{
		return saveData((Form) getForm(), getValues());
	}

	protected Object saveData(Form form, Map<String, Object> values) throws Exception
	{
		Object result = getResultObject();
		// A subclass answering null stops the save before any value is written.
		if (result == null)
			throw new MiddlewareIllegalArgumentException("No data was supplied");
		// Values are written first, then a plugin account's user data is set, and only then is the
		// object saved.
		FormUtil.updateFormValues(form, values, result);
		FormUtil.handlePlugin(result, values);
		return saveResult(result);
	}

	protected Object getForm() throws Exception
	{
		// The form file is read on each save, as a plugin resource when isResourcePath is set.
		return loadFile(path, Form.class, isResourcePath);
	}

	protected abstract Object getResultObject();

	protected abstract Object saveResult(Object obj) throws Exception;

	protected Set<String> getSelectedIds(Object saved)
	{
		// By default no item is selected in the view.
		return null;
	}

	protected PluginKey checkIsPluginType(String type)
	{
		return PluginManagerHelper.getPluginKeyByType(type);
	}

	public Map<String, Object> getValues()
	{
		return values;
	}

	public void setValues(Map<String, Object> values)
	{
		this.values = values;
	}
}
