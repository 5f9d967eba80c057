/*
 * A request that the program hands to a plugin (plugin SDK).
 */
package com.zalmerio.plugins.common.interfaces;

import java.io.Serializable;

public class XplgRequest implements Serializable {
	private static final long serialVersionUID = 1L;
}
