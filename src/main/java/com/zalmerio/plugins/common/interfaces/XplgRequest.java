/*
 * A request that the program hands to a plugin (plugin SDK): its content as a JSON object.
 */
package com.zalmerio.plugins.common.interfaces;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class XplgRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private JSONObject content;

	public XplgRequest() {
	}

	public XplgRequest(JSONObject content) {
		this.content = content;
	}

	public JSONObject getContent() {
		return content;
	}
}
