/*
 * A plugin's answer to an XplgRequest (plugin SDK): whether the request was carried out, and why
 * not.
 */
package com.zalmerio.plugins.common.interfaces;

import java.io.Serializable;

public class XplgResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean validation;
	private final String message;

	public XplgResponse(boolean validation, String message) {
		this.validation = validation;
		this.message = message;
	}

	public boolean getValidation() {
		return validation;
	}

	public String getMessage() {
		return message;
	}
}
