/*
 * Static helpers that turn objects into JSON text and back with Jackson.
 */
package zalmerio.eye.util;

import org.apache.log4j.Logger;

public class JSONUtil
{
	private static final Logger log = Logger.getLogger(JSONUtil.class);
}
