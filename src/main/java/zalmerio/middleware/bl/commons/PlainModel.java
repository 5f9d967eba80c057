/*
 * The plain item of the UI models: id, name, description and whether the item is selected.
 * Properties that the model does not declare are ignored when read.
 */
package zalmerio.middleware.bl.commons;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlainModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String description;
	protected boolean selected;

	public PlainModel()
	{
	}

	public PlainModel(String id, String name, String description)
	{
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
