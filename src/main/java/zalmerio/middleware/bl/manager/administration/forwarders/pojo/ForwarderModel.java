/*
 * A forwarder (an output of a collection policy or a data forwarding) as edited in its form: its
 * id, name, output type, whether it is enabled and its status text, and the output's
 * configuration (the other form values, e.g. host, port, protocol or url).
 */
package zalmerio.middleware.bl.manager.administration.forwarders.pojo;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ForwarderModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String type;
	private boolean enabled = true;
	private String status;
	private Map<String, Object> configuration = new LinkedHashMap<String, Object>();

	@JsonAnySetter
	public void setConfigurationValue(String key, Object value)
	{
		configuration.put(key, value);
	}
}
