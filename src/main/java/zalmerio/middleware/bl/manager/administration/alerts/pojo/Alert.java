/*
 * An alert of a monitor (an e-mail to send, an SNMP trap ...): its id, type, name and
 * description, and the other values its type's form sets (the properties, by field id).
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Alert implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String type;
	protected String name;
	protected String description;
	@Setter(lombok.AccessLevel.NONE)
	protected Map<String, Object> properties = new LinkedHashMap<String, Object>();

	@JsonAnyGetter
	public Map<String, Object> getProperties()
	{
		return properties;
	}

	@JsonAnySetter
	public void setProperty(String key, Object value)
	{
		properties.put(key, value);
	}
}
