/*
 * JSON body holding the values of a form: {"values":{"field id":value, ...}}.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import java.util.Map;

public class MapValues
{
	private Map<String, Object> values;

	public Map<String, Object> getValues()
	{
		return values;
	}

	public void setValues(Map<String, Object> values)
	{
		this.values = values;
	}
}
