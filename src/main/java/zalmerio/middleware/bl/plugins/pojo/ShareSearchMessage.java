/*
 * A search shared through a plugin, as its share-search form fills it: the text and link of the
 * search, and the plugin's own values (e.g. where to send it) as its user data.
 */
package zalmerio.middleware.bl.plugins.pojo;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import org.json.simple.JSONObject;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ShareSearchMessage
{
	private String content;
	private String searchUrl;
	private JSONObject userData = new JSONObject();

	@JsonAnySetter
	@SuppressWarnings("unchecked")
	public void setUserDataValue(String key, Object value)
	{
		userData.put(key, value);
	}
}
