/*
 * Renders an account form again after a change of the form (e.g. another database driver for a
 * db account): the form of the source and group type, filled with the stored account's values
 * (when a data executer loads it) and, over them, the values entered so far.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.LinkedHashMap;
import java.util.Map;

import zalmerio.middleware.bl.commons.forms.pojo.Form;

public class AccountUpdateBEExecuter extends AccountFormBEExecuter
{
	protected Map<String, Object> values;

	public AccountUpdateBEExecuter(String sourceType, String groupType)
	{
		super(sourceType, groupType);
	}

	@Override
	protected Map<String, Object> getFormValues(Form form) throws Exception
	{
		Map<String, Object> formValues = super.getFormValues(form);
		if (values == null)
			return formValues;
		Map<String, Object> result = formValues == null ? new LinkedHashMap<String, Object>() : formValues;
		result.putAll(values);
		return result;
	}

	public void setValues(Map<String, Object> values)
	{
		this.values = values;
	}
}
