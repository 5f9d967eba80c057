/*
 * A section of a form: its fields, and whether it is shown. A field marked hideIfEmpty is hidden
 * while it has no value; a section all of whose fields are hidden is hidden too.
 */
package zalmerio.middleware.bl.commons.forms.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.middleware.bl.commons.core.pojo.UIPrefs;

public class FormSection extends UIPrefs
{
	private static final long serialVersionUID = 1L;

	protected FormField[] fields;

	public FormField[] getFields()
	{
		return fields;
	}

	public void setFields(FormField[] fields)
	{
		this.fields = fields;
	}

	@JsonIgnore
	public FormField[] getAllFields()
	{
		return fields;
	}

	public void updateVisibility()
	{
		boolean anyShown = false;
		if (fields != null)
		{
			for (FormField field : fields)
			{
				Object value = field.getValue();
				boolean hidden = field.isHideIfEmpty() && (value == null || value.toString().isEmpty());
				field.setUiPref("hidden", hidden);
				anyShown |= !hidden;
			}
		}
		setUiPref("hidden", !anyShown);
	}

	/**
	 * The copy has its own cloned fields.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		FormSection copy = (FormSection) super.clone();
		if (fields != null)
		{
			copy.fields = fields.clone();
			for (int i = 0; i < fields.length; i++)
				copy.fields[i] = (FormField) fields[i].clone();
		}
		return copy;
	}
}
