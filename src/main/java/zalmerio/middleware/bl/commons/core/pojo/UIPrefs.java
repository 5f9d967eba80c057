/*
 * Base of the UI configuration beans (actions, form fields): keeps every JSON property that the
 * bean does not declare, so a configuration file round-trips whole. Two prefs are equal when
 * they hold the same extra properties.
 */
package zalmerio.middleware.bl.commons.core.pojo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class UIPrefs implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private Map<String, Object> uiPrefs = new LinkedHashMap<String, Object>();

	@JsonAnyGetter
	public Map<String, Object> getUiPrefs()
	{
		return uiPrefs;
	}

	@JsonAnySetter
	public void setUiPref(String key, Object value)
	{
		uiPrefs.put(key, value);
	}

	/**
	 * The copy has its own map of extra properties.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		UIPrefs copy = (UIPrefs) super.clone();
		copy.uiPrefs = new LinkedHashMap<String, Object>(uiPrefs);
		return copy;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(uiPrefs, ((UIPrefs) obj).uiPrefs);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(uiPrefs);
	}
}
